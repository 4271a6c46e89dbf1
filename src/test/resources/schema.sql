create table person (id bigint primary key, name varchar(50) not null, birthday date);

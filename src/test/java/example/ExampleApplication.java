/*
 * Sample Spring Boot application used by the tests. It defines a Person table reached through a
 * repository interface with @Query methods and a @Log annotation whose handler records calls
 * through LogType. Its REST controller exercises JSON binding, date conversion, method validation
 * and reading the request body twice. PersonRepository has no implementation here, and
 * ExampleController autowires it, so startup fails unless some configuration registers a bean for
 * it.
 */
package example;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.Min;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import shz.PRException;
import shz.jdbc.JdbcRepository;
import shz.jdbc.annotation.query.Query;
import shz.spring.trace.AbstractReadType;
import shz.spring.trace.Trace;
import shz.spring.trace.TraceAnnotationHandler;

@SpringBootApplication
public class ExampleApplication {
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}

/**
 * id stays null until insert fills it. RepositoryTest and TraceTest compare the exact toString
 * text, so changing its format breaks their assertions.
 */
class Person {
    public Long id;
    public String name;
    public LocalDate birthday;

    @Override
    public String toString() {
        return "Person(" + id + ", " + name + ", " + birthday + ")";
    }
}

/**
 * The return type decides the shape of the result, as RepositoryTest checks: List for all rows,
 * Set for distinct names, long for a count, and String or Person for the first row, or null when
 * there is none.
 */
interface PersonRepository extends JdbcRepository<Person> {
    /**
     * :name is a named parameter, filled from the argument whose parameter is called name.
     */
    @Query("select * from person where name = :name")
    List<Person> findByName(String name);

    @Query("select name from person")
    Set<String> names();

    @Query("select count(*) from person")
    long count();

    @Query("select name from person where id = :id")
    String nameById(long id);

    @Query("select * from person where id = :id")
    Person findOne(long id);

    /**
     * unique = true makes more than one matching row an error. RepositoryTest expects PRException
     * once two rows share the name.
     */
    @Query(value = "select * from person where name = :name", unique = true)
    Person oneByName(String name);
}

/**
 * Request and response shape for the /dates endpoints, with one field of each date type that the
 * converters produce.
 */
class Dates {
    public Date date;
    public LocalDate day;
    public LocalDateTime time;
}

/**
 * Runtime retention lets the annotation be found on the controller method by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@interface Log {
}

@Component
class LogHandler extends TraceAnnotationHandler<Log> {
    @Override
    public Class<Log> annotationType() {
        return Log.class;
    }

    @Override
    public Trace<?, ?> trace(Log annotation) {
        // Every @Log method gets the same Trace, a lambda naming LogType. The annotation is not
        // read because it has no attributes.
        return () -> LogType.class;
    }
}

/**
 * Logs the values set on this instance. TraceTest expects out to be null and cause to be the
 * PRException's text when the call fails.
 */
class LogType extends AbstractReadType<Object, Object> {
    @Override
    public void record(Trace<Object, Object> trace, PRException cause) {
        LoggerFactory.getLogger(LogType.class).info("in: {}, out: {}, cause: {}", getIn(), getOut(), String.valueOf(cause));
    }
}

@RestController
@Validated
class ExampleController {
    @Autowired
    PersonRepository repository;

    @Log
    @PostMapping("/persons")
    public Person insert(@RequestBody Person person) {
        repository.insert(person);
        return person;
    }

    @GetMapping("/persons/{id}")
    public Person selectById(@PathVariable @Min(1) long id) {
        return repository.selectById(id);
    }

    @Log
    @GetMapping("/persons")
    public List<Person> findByName(@RequestParam String name) {
        return repository.findByName(name);
    }

    /**
     * WebTest shows that a date-only value for time is bound as midnight.
     */
    @GetMapping("/dates")
    public Dates dates(@RequestParam Date date, @RequestParam LocalDate day, @RequestParam LocalDateTime time) {
        Dates dates = new Dates();
        dates.date = date;
        dates.day = day;
        dates.time = time;
        return dates;
    }

    @PostMapping("/dates")
    public Dates dates(@RequestBody Dates dates) {
        return dates;
    }

    @PostMapping("/echo")
    public String echo(@RequestBody String body, HttpServletRequest request) throws IOException {
        // @RequestBody has already read the stream. WebTest still expects "hello|hello", which
        // needs the body cached as ReusableRequestFilter does. The second read is decoded as
        // UTF-8.
        return body + "|" + StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
    }
}

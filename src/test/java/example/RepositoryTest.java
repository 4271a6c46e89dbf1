/*
 * Runs the Person repository against a database in the full application context. The tests check
 * that inserts assign distinct ids, that selectById returns an inserted row, that each @Query
 * method returns its expected shape, and that missing ids give null. Rows from other tests are not
 * removed, so counts are checked as differences from the values read before inserting.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import shz.PRException;

@SpringBootTest
class RepositoryTest {
    @Autowired
    PersonRepository repository;

    /**
     * Insert must report one affected row and, as the tests rely on, fill person.id on the object
     * passed in.
     */
    Person insert(String name) {
        Person person = new Person();
        person.name = name;
        person.birthday = LocalDate.of(2000, 2, 3);
        assertEquals(1, repository.insert(person));
        return person;
    }

    @Test
    void insertAndSelectById() {
        Person first = insert("bob"), second = insert("bob");
        assertNotNull(first.id);
        assertNotEquals(first.id, second.id);
        for (Person person : List.of(first, second))
            assertEquals(person.toString(), repository.selectById(person.id).toString());
    }

    @Test
    void queries() {
        // Read first because earlier rows remain. For example, 5 rows and 3 names before become 7
        // rows and 4 names after two inserts that share one new name.
        long count = repository.count();
        int names = repository.names().size();
        Person person = insert("cid");
        insert("cid");
        assertEquals(count + 2, repository.count());
        assertEquals(names + 1, repository.names().size());
        assertEquals(2, repository.findByName("cid").size());
        assertEquals("cid", repository.nameById(person.id));
        assertEquals(person.toString(), repository.findOne(person.id).toString());
        // Two rows named cid now exist, so the unique query must fail.
        assertThrows(PRException.class, () -> repository.oneByName("cid"));
    }

    @Test
    void unknownIdGivesNull() {
        // -1 is taken never to be a generated id.
        assertNull(repository.selectById(-1L));
        assertNull(repository.nameById(-1L));
        assertNull(repository.findOne(-1L));
    }
}

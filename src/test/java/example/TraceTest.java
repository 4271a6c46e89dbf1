/*
 * Posts persons through MockMvc and checks the captured console output from the @Log trace. On
 * success, the logged input and output are the same saved Person and cause is null. On failure,
 * out is null and cause is the thrown PRException.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import javax.servlet.ServletException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import shz.PRException;

@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class TraceTest {
    @Autowired
    MockMvc mvc;

    @Test
    void recordsSuccess(CapturedOutput output) throws Exception {
        mvc.perform(post("/persons").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"dan\",\"birthday\":\"2000-02-03\"}"))
                .andExpect(jsonPath("$.birthday").value("2000-02-03"));
        // The backreference \1 forces out to print exactly the same text as in, including the id
        // that insert set. For example, Person(12, dan, …) appears twice.
        assertTrue(output.getOut().matches("(?s).*LogType .*in: (Person\\(\\d+, dan, 2000-02-03\\)), out: \\1, cause: null.*"));
    }

    @Test
    void recordsFailure(CapturedOutput output) {
        // The test expects inserting this empty Person to fail with PRException. Because no
        // handler maps that exception, MockMvc rethrows it wrapped in a ServletException.
        ServletException e = assertThrows(ServletException.class,
                () -> mvc.perform(post("/persons").contentType(MediaType.APPLICATION_JSON).content("{}")));
        assertInstanceOf(PRException.class, e.getCause());
        // The cause is matched against the exception's toString text.
        assertTrue(output.getOut().contains("out: null, cause: " + e.getCause()));
    }
}

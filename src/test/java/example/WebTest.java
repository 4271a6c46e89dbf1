/*
 * Drives the controller through MockMvc. It checks date conversion for query parameters and JSON
 * bodies, reading the request body twice, @Min on a path variable, and the debug line LogConverter
 * writes for a bound parameter.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import javax.servlet.ServletException;
import javax.validation.ConstraintViolationException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class WebTest {
    /**
     * Compared in strict mode, so extra fields fail. The date is written with seconds, and the
     * date-only time value comes back as midnight.
     */
    static final String DATES = "{\"date\":\"2024-01-02 10:00:00\",\"day\":\"2024-01-02\",\"time\":\"2024-01-02 00:00:00\"}";

    @Autowired
    MockMvc mvc;

    @Test
    void dates() throws Exception {
        // date carries a time but time is date-only, so the 10-character rule makes it midnight.
        mvc.perform(get("/dates").param("date", "2024-01-02 10:00:00").param("day", "2024-01-02").param("time", "2024-01-02"))
                .andExpect(content().json(DATES, true));
        // day has month 13, which fails to parse. Spring reports a failed parameter conversion as
        // 400 instead of throwing.
        mvc.perform(get("/dates").param("date", "2024-01-02").param("day", "2024-13-40").param("time", "2024-01-02"))
                .andExpect(status().isBadRequest());
        mvc.perform(post("/dates").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"date\":\"2024-01-02 10:00:00\",\"day\":\"2024-01-02\",\"time\":\"2024-01-02\"}"))
                .andExpect(content().json(DATES, true));
    }

    @Test
    void echoReadsBodyTwice() throws Exception {
        // Both halves equal the body only if the stream can be read again after @RequestBody
        // consumed it.
        mvc.perform(post("/echo").contentType(MediaType.TEXT_PLAIN).content("hello"))
                .andExpect(content().string("hello|hello"));
    }

    @Test
    void methodValidation() {
        // Id 0 breaks @Min(1). The ConstraintViolationException is mapped to no status, so MockMvc
        // rethrows it wrapped in a ServletException.
        ServletException e = assertThrows(ServletException.class, () -> mvc.perform(get("/persons/0")));
        assertInstanceOf(ConstraintViolationException.class, e.getCause());
    }

    @Test
    void logConverter(CapturedOutput output) throws Exception {
        mvc.perform(get("/persons").param("name", "ann")).andExpect(status().isOk());
        // The debug line must be printed, so debug logging must be on for that logger. The line
        // has to end with the bound name value.
        assertTrue(output.getOut().lines().anyMatch(line -> line.contains("LogConverter") && line.endsWith("request value: ann")));
    }
}

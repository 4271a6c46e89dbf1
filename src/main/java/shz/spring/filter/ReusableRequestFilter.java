/*
 * Wraps each request passed down the chain so that later code can read the body more than once.
 * The first getInputStream or getReader call copies the whole body into a byte array. Every later
 * call gets a new stream over that same array, starting from its first byte.
 */
package shz.spring.filter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.util.StreamUtils;

//请求体首次读取时缓存，之后每次从头读
public class ReusableRequestFilter implements Filter {
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The cast makes a non-HTTP request fail with ClassCastException. The wrapper, not the
        // original request, goes down the chain, so every downstream read sees the cache.
        chain.doFilter(new ReusableRequest((HttpServletRequest) request), response);
    }

    private static final class ReusableRequest extends HttpServletRequestWrapper {
        /**
         * Null until the first read. After that it holds the complete body for the rest of the
         * request, so a large body stays in memory.
         */
        private byte[] body;

        ReusableRequest(HttpServletRequest request) {
            super(request);
        }

        @Override
        public ServletInputStream getInputStream() throws IOException {
            // The original stream is read to its end only once. Later calls only build a new
            // stream over the cached bytes.
            if (body == null) body = StreamUtils.copyToByteArray(super.getInputStream());
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            return new ServletInputStream() {
                @Override
                public boolean isFinished() {
                    return in.available() == 0;
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setReadListener(ReadListener readListener) {
                    // Non-blocking reads are not supported, so registering a listener throws
                    // UnsupportedOperationException.
                    throw new UnsupportedOperationException();
                }

                @Override
                public int read() {
                    return in.read();
                }
            };
        }

        @Override
        public BufferedReader getReader() throws IOException {
            // Built on getInputStream, so the reader shares the cached bytes. With no declared
            // encoding the bytes are decoded as ISO-8859-1, so a UTF-8 é comes out as two
            // characters.
            return new BufferedReader(new InputStreamReader(getInputStream(),
                    Objects.toString(getCharacterEncoding(), "ISO-8859-1")));
        }
    }
}

/*
 * Writes a JSON string as the UTF-8 body of a servlet response and turns write failures into
 * unchecked exceptions.
 */
package com.calvatro.horse.common.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpServletResponse;

public class ResponseUtils {

    /**
     * Writes the JSON text as the UTF-8 reply body.
     */
    public static void writeJson(HttpServletResponse response, String json) {
        // Must come before getWriter, as the servlet writer takes its charset from the content
        // type at the time it is obtained.
        response.setContentType("application/json;charset=UTF-8");
        try {
            PrintWriter writer = response.getWriter();
            writer.write(json);
            writer.flush();
        } catch (IOException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}

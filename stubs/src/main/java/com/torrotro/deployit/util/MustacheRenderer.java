// Replacement for the platform's mustache page renderer, built on mustache.java: renders one
// template with named partials and a fixed context into an HTML response.
package com.torrotro.deployit.util;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.core.io.Resource;

public class MustacheRenderer {
    private static final String LAYOUT = "layout";
    private final Mustache mustache;
    private final Map<String, String> context;

    /** The template is compiled once; {@code {{> name}}} in it includes the partial of that name. */
    public MustacheRenderer(Resource template, Map<String, Resource> partials, Map<String, String> context) {
        this.context = context;
        DefaultMustacheFactory factory = new DefaultMustacheFactory(name -> reader(LAYOUT.equals(name) ? template : partials.get(name))) {
            @Override
            public String resolvePartialPath(String dir, String name, String extension) {
                return name;
            }
        };
        this.mustache = factory.compile(LAYOUT);
    }

    private static Reader reader(Resource resource) {
        try {
            return resource == null ? null : new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void render(HttpServletResponse response) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        mustache.execute(response.getWriter(), context).flush();
    }
}

/*
 * Guards each HTTP exchange of the JDK server by reading the Basic Authorization header, decoding
 * it as UTF-8 and splitting it into user and password, then logging in through the security
 * helper. If the header is missing or malformed, or the login throws, the exchange is answered
 * with a 401 and closed. Otherwise the chain runs and the security context is cleared after it.
 * setSecurityHelper must be called before the first exchange.
 */
package com.pb.spectrum.platform.server.config.core.remote.impl;

import com.g1.dcg.server.security.SecurityHelper;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Runs each call of a peer as the platform account of its basic authorization (the user and
 * password that the peer keeps in this server's definition); a call without valid credentials is
 * refused before its body is read.
 */
public class RemoteLoginFilter extends Filter {
    private static final Log log = LogFactory.getLog(RemoteLoginFilter.class);
    private static final String BASIC = "Basic ";

    private SecurityHelper securityHelper;

    public void setSecurityHelper(SecurityHelper securityHelper) {
        this.securityHelper = securityHelper;
    }

    @Override
    public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
        try {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            if (header == null || !header.startsWith(BASIC)) {
                throw new IllegalArgumentException("No basic authorization");
            }
            // The limit of 2 splits only at the first colon, so "bob:a:b" gives user "bob" and
            // password "a:b"; invalid Base64 throws IllegalArgumentException, which the catch
            // turns into a 401.
            String[] credentials = new String(Base64.getDecoder().decode(header.substring(BASIC.length())),
                StandardCharsets.UTF_8).split(":", 2);
            // A decoded value with no colon yields one element.
            if (credentials.length != 2) {
                throw new IllegalArgumentException("No password");
            }
            // Any exception thrown here is handled like a bad header.
            securityHelper.login(credentials[0], credentials[1]);
        } catch (Exception e) {
            log.info("Refused call from " + exchange.getRemoteAddress() + ": " + e.getMessage());
            // A length of -1 means no response body is sent.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        try {
            chain.doFilter(exchange);
        } finally {
            // Clears the thread-bound context so this login does not remain for later work on the
            // same thread, even when the chain throws.
            SecurityContextHolder.clearContext();
        }
    }

    @Override
    public String description() {
        return "Logs peers in with platform accounts";
    }
}

/*
 * Plain JUnit checks, run without Robolectric, of EmailValidator's isValidEmail and containsDigit.
 * The second argument of isValidEmail decides whether non-ASCII characters are accepted in the
 * local part, and valid() always passes true. Each rejected address breaks exactly one rule, named
 * in its assertion message.
 */
package com.galrenex.remotegateway;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.device.EmailValidator;
import org.junit.Test;

public class EmailValidatorTest {
    private static boolean valid(String email) {
        return EmailValidator.INSTANCE.isValidEmail(email, true);
    }

    @Test
    public void acceptsPlainAddresses() {
        assertTrue(valid("ann@example.com"));
        assertTrue(valid("first.last+tag@mail.example.co"));
    }

    @Test
    public void rejectsMalformedParts() {
        assertFalse("no domain dot", valid("ann@example"));
        assertFalse("two @", valid("ann@b@example.com"));
        assertFalse("doubled dot", valid("a..b@example.com"));
        assertFalse("leading dot", valid(".ann@example.com"));
        assertFalse("space", valid("an n@example.com"));
        assertFalse("slash in the domain", valid("ann@example.com/x"));
        assertFalse("last label starts with a digit", valid("ann@example.1com"));
        assertFalse("label ends with a hyphen", valid("ann@exa-.com"));
        assertFalse("empty label", valid("ann@example..com"));
        // 65 copies of "a" is one character over the local-part limit. A 64-character local part
        // is not tested here.
        assertFalse("local part over 64", valid("a".repeat(65) + "@example.com"));
    }

    @Test
    public void nonAsciiLocalPartFollowsItsFlag() {
        assertTrue(valid("ánn@example.com"));
        // "ánn" passes only when the flag is true, while the ASCII address passes either way.
        assertFalse(EmailValidator.INSTANCE.isValidEmail("ánn@example.com", false));
        assertTrue(EmailValidator.INSTANCE.isValidEmail("ann@example.com", false));
    }

    @Test
    public void containsDigitTellsPrefixQueriesFromNames() {
        // The country picker's search uses this to tell a prefix query such as "+86" from a name
        // query such as "China".
        assertTrue(EmailValidator.INSTANCE.containsDigit("+86"));
        assertFalse(EmailValidator.INSTANCE.containsDigit("China"));
    }
}

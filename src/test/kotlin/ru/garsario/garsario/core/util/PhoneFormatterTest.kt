package ru.garsario.garsario.core.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The sign-up phone field: what a person types becomes the mask, and the mask the number sent to the server. */
class PhoneFormatterTest {
    @Test
    fun typedNumberIsMaskedAndNormalized() {
        val shown = PhoneFormatter.format("8 916 123 45 67 89")
        assertEquals("+7 (916) 123-45-67", shown)
        assertTrue(PhoneFormatter.isComplete(shown))
        assertEquals("+79161234567", PhoneFormatter.toE164(shown))
    }

    @Test
    fun partialNumberKeepsBracketOpenAndIsIncomplete() {
        val shown = PhoneFormatter.format("91")
        assertEquals("+7 (91", shown)
        assertFalse(PhoneFormatter.isComplete(shown))
    }
}

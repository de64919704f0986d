/*
 * Checks that getRublDeclension picks the ruble word's form from a count's last digits, with
 * endings 11 to 14 taking the plural form.
 */
package extensions

import org.junit.Assert.assertEquals
import org.junit.Test

class FormatterExtTest {

    @Test
    fun rublesTakeTheFormOfTheirLastDigitsExceptTeens() {
        assertEquals("рубль", getRublDeclension(21))
        assertEquals("рубля", getRublDeclension(3))
        assertEquals("рублей", getRublDeclension(112))
        assertEquals("рублей", getRublDeclension(25))
        assertEquals("рублей", getRublDeclension(0))
    }
}

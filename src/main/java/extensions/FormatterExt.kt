/*
 * Picks the Russian word for rubles that agrees grammatically with the given count.
 */
package extensions

fun Any?.getRublDeclension(number: Int): String {
   // Teens and endings 0 or 5–9 take рублей; 21 ends in 1, giving рубль.
   val condition = (number % 100 in 11..19 ||
            (number % 10).let { it == 0 || it > 4 } )

   return when(condition) {
      true -> "рублей"
      else -> when(number % 10) {
         1 -> "рубль"
         2, 3, 4 -> "рубля"
         else -> "рублей"
      }
   }
}

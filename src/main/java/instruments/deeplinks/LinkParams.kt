/*
 * Holds a deep link's banner id plus optional promotion and section ids.
 */
package instruments.deeplinks

class LinkParams(val bannerId: String, val promotionId: String?, val sectionId: String?)

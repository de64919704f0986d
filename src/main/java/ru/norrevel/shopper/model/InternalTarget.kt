/*
 * Serializable holder of an id, a name and a slug, with a toString that prints all three.
 */
package ru.norrevel.shopper.model

import instruments.enums.InternalTargetSlug
import java.io.Serializable

class InternalTarget :
        Serializable {

    var id: Int? = null
    /**
     * Unlike id and slug, name starts as an empty string rather than null.
     */
    var name: String = ""
    var slug: InternalTargetSlug? = null


    override fun toString(): String {
        return "InternalTarget(id=$id, name='$name', slug=$slug)"
    }
}

/*
 * Serializable city model whose equality and hash use only id and title, so two cities that differ
 * only in isSelected are equal.
 */
package bratelio.mvp.model

import java.io.Serializable

class City : Serializable {
    var title: String = ""
    var isSelected: Boolean = false
    var id: String = ""

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other?.javaClass != javaClass) {
            return false
        }
        other as City
        if (id != other.id) {
            return false
        }
        if (title != other.title) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // Built from the same two fields as equals, so equal cities always get equal hashes.
        return title.hashCode() * 31 + id.hashCode()
    }

    override fun toString(): String {
        return "City(title='$title', id=$id)"
    }

    inner class ApiList {
        var cities: List<City>? = null
    }
}

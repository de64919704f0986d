package network.error_handle.exceptions

/**
 * The promotion has no action of type add, so it cannot go into the cart. The message is shown to
 * the user as is.
 */
class AddingToCartException : Exception() {
    override val message: String
        get() = "Эту акцию нельзя добавить в избранное"
}

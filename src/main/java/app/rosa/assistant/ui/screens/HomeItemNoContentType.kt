/*
 * Content-type function that gives every item the same null type.
 */
package app.rosa.assistant.ui.screens

internal data object HomeItemNoContentType : (Any?) -> Any? {

    override fun invoke(input: Any?): Any? = null
}

/*
 * Declares an empty interface, visible only inside this module, that has no members to implement.
 */
package app.analytics

internal interface ParameterController

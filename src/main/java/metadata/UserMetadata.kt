/*
 * Declares an empty class with no members or behaviour.
 */
package metadata

class UserMetadata

/*
 * Keeps a UserMetadata instance in a private read-only field.
 */
package app.session

import metadata.UserMetadata

class UserMetadataHolder(
    private val userMetadata: UserMetadata
)

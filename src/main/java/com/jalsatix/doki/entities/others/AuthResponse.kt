package com.jalsatix.doki.entities.others

/**
 * Body of the sign-in and confirm calls. The app reads only the token.
 */
data class AuthResponse(val accessToken: String)

package com.talvero.common.security;

/** J4 with security.token.type=jwt, the default. */
class JwtSessionTest extends SessionJobs {
}

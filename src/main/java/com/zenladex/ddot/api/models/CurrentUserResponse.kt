package com.zenladex.ddot.api.models

/** Reply of users/me; no caller reads a field of it. */
class CurrentUserResponse

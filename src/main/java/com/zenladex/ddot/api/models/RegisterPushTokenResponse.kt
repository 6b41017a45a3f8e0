package com.zenladex.ddot.api.models

/** Only the success of the call counts; no caller reads a field of the reply. */
class RegisterPushTokenResponse

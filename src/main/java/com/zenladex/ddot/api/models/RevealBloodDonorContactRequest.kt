package com.zenladex.ddot.api.models

/** The reveal call carries no fields; this sends an empty JSON object as its body. */
class RevealBloodDonorContactRequest

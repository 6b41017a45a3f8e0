package com.zenladex.ddot.api

import com.zenladex.ddot.api.models.WellnessRecord
import com.google.gson.reflect.TypeToken

/** Gson type token for wellness record lists. */
class WellnessRecordListToken : TypeToken<List<WellnessRecord>>()

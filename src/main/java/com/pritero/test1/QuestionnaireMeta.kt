package com.pritero.test1

/**
 * The "meta" object of a questionnaire file; id is the file name without ".json".
 */
data class QuestionnaireMeta(val id: String)

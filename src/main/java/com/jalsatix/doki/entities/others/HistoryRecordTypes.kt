/*
 * Two string constants naming history record types, reached through the companion object.
 */
package com.jalsatix.doki.entities.others

class HistoryRecordTypes {

    companion object {
        val documentUnrecognizedActivityLogRecord = "DocumentUnrecognizedActivityLogRecord"
        val previousHourRecognizedActivityLogRecord = "PreviousHourRecognizedActivityLogRecord"
    }

}

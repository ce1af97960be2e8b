/*
 * Mutable holder for profile fields. Only fullName and the notification flag are non-null, and
 * fieldsDataVersion defaults to 1.
 */
package com.jalsatix.doki.entities.others

class ProfileData(var fullName: String, var email: String?, var firstName: String?, var lastName: String?,
                   var patronymicName: String?, var isMale: Boolean?, var dateOfBirthday: String?, var country: String?,
                   var phoneNumber: String?, var fieldsDataVersion: Int = 1, var notifyAboutNewBackgroundDocuments: Boolean)

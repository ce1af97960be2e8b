/*
 * Maps document-type keys to display colors, full Russian labels and short labels, turns full
 * labels back into keys, and rebuilds a LoadedDocument as the subtype for a new key. Everything
 * lives in a companion object. String constants serve as the keys, and each of the three lookups
 * is a when on exact string equality with a fallback for unmatched input. replaceDocumentType
 * calls documentTypeToName to fill the new object's label, and nameToDocumentType reverses that
 * mapping, so a label picked from documentTypeNames can be turned into a key and then into a
 * retyped document. The only state is the constants and the sorted label list, both fixed once
 * initialized.
 */
package com.jalsatix.doki.entities.others

import android.graphics.Color
import com.jalsatix.doki.entities.documents.BoardingPassDocument
import com.jalsatix.doki.entities.documents.CashierOrderDocument
import com.jalsatix.doki.entities.documents.DrivingLicenseDocument
import com.jalsatix.doki.entities.documents.InternationalPassportDocument
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.documents.LoyalcardDocument
import com.jalsatix.doki.entities.documents.MedicalPolicyDocument
import com.jalsatix.doki.entities.documents.MedicalPrescriptionDocument
import com.jalsatix.doki.entities.documents.OsagoDocument
import com.jalsatix.doki.entities.documents.PassportDocument
import com.jalsatix.doki.entities.documents.PensionInsuranceDocument
import com.jalsatix.doki.entities.documents.RailwayTicketDocument
import com.jalsatix.doki.entities.documents.ReceiptDocument
import com.jalsatix.doki.entities.documents.SalesReceiptDocument
import com.jalsatix.doki.entities.documents.WarrantyCardDocument

class DocumentTypes {
    /**
     * Companion members are initialized on first use of the class, so documentTypeNames below is
     * built and sorted once and then shared by all callers.
     */
    companion object {

        /**
         * Type keys, compared by exact, case-sensitive equality in every lookup below.
         * NotProcessed's value, "NotProcessedDocument", differs from its constant name, while the
         * other fifteen values equal their names. So the plain string "NotProcessed" matches
         * nothing and falls to the else branches.
         */
        const val NotProcessed = "NotProcessedDocument"
        const val UnrecognizedDocument = "UnrecognizedDocument"
        const val BoardingPass = "BoardingPass"
        const val CashierOrder = "CashierOrder"
        const val DrivingLicense = "DrivingLicense"
        const val InternationalPassport = "InternationalPassport"
        const val LoyalCard = "LoyalCard"
        const val MedicalPolicy = "MedicalPolicy"
        const val MedicalPrescription = "MedicalPrescription"
        const val Osago = "Osago"
        const val Passport = "Passport"
        const val PensionInsurance = "PensionInsurance"
        const val RailwayTicket = "RailwayTicket"
        const val Receipt = "Receipt"
        const val SalesReceipt = "SalesReceipt"
        const val WarrantyCard = "WarrantyCard"

        /**
         * Returns the ARGB Int from Color.parseColor. A "#RRGGBB" string gets full alpha, so
         * "#000000" yields 0xFF000000, which is -16777216 as a signed Int. The string is parsed on
         * every call and not cached.
         */
        fun getColor(documentType: String): Int {
            return when (documentType) {
                BoardingPass -> Color.parseColor("#4786f5")
                CashierOrder -> Color.parseColor("#806000")
                DrivingLicense -> Color.parseColor("#d3527d")
                // SalesReceipt reuses CashierOrder's "#806000", so these two types look the same
                // by color alone.
                SalesReceipt -> Color.parseColor("#806000")
                InternationalPassport -> Color.parseColor("#b061ff")
                LoyalCard -> Color.parseColor("#ff740a")
                MedicalPolicy -> Color.parseColor("#859400")
                MedicalPrescription -> Color.parseColor("#8496b0")
                Osago -> Color.parseColor("#ff5cd4")
                Passport -> Color.parseColor("#ff0000")
                PensionInsurance -> Color.parseColor("#4f9442")
                RailwayTicket -> Color.parseColor("#f86174")
                Receipt -> Color.parseColor("#004ebd")
                WarrantyCard -> Color.parseColor("#00b050")
                UnrecognizedDocument -> Color.parseColor("#7e7e7e")
                // NotProcessed and any unknown key give the same "#000000", so an unmatched key
                // looks like NotProcessed here. The label functions differ: they send unknown keys
                // to the UnrecognizedDocument label instead.
                NotProcessed -> Color.parseColor("#000000")
                else -> Color.parseColor("#000000")
            }
        }

        /**
         * Inverse of documentTypeToName: for each of the 16 keys,
         * nameToDocumentType(documentTypeToName(key)) returns that key again. Matching is exact,
         * so a label with extra spaces or different letter case falls to the else branch and
         * yields UnrecognizedDocument rather than an error.
         */
        fun nameToDocumentType(name: String): String {
            return when (name) {
                "Посадочный талон" -> DocumentTypes.BoardingPass
                "Кассовый ордер" -> DocumentTypes.CashierOrder
                "Водительское удостоверение" -> DocumentTypes.DrivingLicense
                "Квитанция" -> DocumentTypes.SalesReceipt
                "Заграничный паспорт" -> DocumentTypes.InternationalPassport
                "Карта лояльности" -> DocumentTypes.LoyalCard
                "Медицинский полис" -> DocumentTypes.MedicalPolicy
                "Рецепт врача" -> DocumentTypes.MedicalPrescription
                "ОСАГО" -> DocumentTypes.Osago
                "Паспорт РФ" -> DocumentTypes.Passport
                "СНИЛС" -> DocumentTypes.PensionInsurance
                "Билет РЖД" -> DocumentTypes.RailwayTicket
                "Кассовый чек" -> DocumentTypes.Receipt
                "Гарантийный талон" -> DocumentTypes.WarrantyCard
                "Прочие документы" -> DocumentTypes.UnrecognizedDocument
                "Необработанный" -> DocumentTypes.NotProcessed
                else -> DocumentTypes.UnrecognizedDocument
            }
        }

        /**
         * Returns the full label for a type key; despite its name, the parameter is a key. Unknown
         * keys get the UnrecognizedDocument label. For example, "NotProcessed" (not the
         * NotProcessed value) returns "Прочие документы", which nameToDocumentType then turns into
         * UnrecognizedDocument.
         */
        fun documentTypeToName(name: String): String {
            return when (name) {
                BoardingPass -> "Посадочный талон"
                CashierOrder -> "Кассовый ордер"
                DrivingLicense -> "Водительское удостоверение"
                SalesReceipt -> "Квитанция"
                InternationalPassport -> "Заграничный паспорт"
                LoyalCard -> "Карта лояльности"
                MedicalPolicy -> "Медицинский полис"
                MedicalPrescription -> "Рецепт врача"
                Osago -> "ОСАГО"
                Passport -> "Паспорт РФ"
                PensionInsurance -> "СНИЛС"
                RailwayTicket -> "Билет РЖД"
                Receipt -> "Кассовый чек"
                WarrantyCard -> "Гарантийный талон"
                UnrecognizedDocument -> "Прочие документы"
                NotProcessed -> "Необработанный"
                else -> "Прочие документы"
            }
        }

        /**
         * Returns a compact label for the same keys. Several entries equal their full label:
         * ОСАГО, СНИЛС, Квитанция, Билет РЖД and Необработанный. There is no reverse lookup for
         * short labels. nameToDocumentType("Квитанция") gives SalesReceipt only because it matches
         * the full label, while "Авиа" gives UnrecognizedDocument.
         */
        fun documentTypeToShortName(name: String): String {
            return when (name) {
                BoardingPass -> "Авиа"
                CashierOrder -> "Ордер"
                DrivingLicense -> "Водительское"
                SalesReceipt -> "Квитанция"
                InternationalPassport -> "Загран. паспорт"
                LoyalCard -> "Карта"
                MedicalPolicy -> "Полис"
                MedicalPrescription -> "Рецепт"
                Osago -> "ОСАГО"
                Passport -> "Паспорт"
                PensionInsurance -> "СНИЛС"
                RailwayTicket -> "Билет РЖД"
                Receipt -> "Чек"
                WarrantyCard -> "Гарантия"
                UnrecognizedDocument -> "Прочие"
                NotProcessed -> "Необработанный"
                else -> "Прочие"
            }
        }

        /**
         * Builds and returns a new object of the subtype matching newDocumentType, and only reads
         * the passed document. The shared identity and status values come from document, and the
         * label is recomputed through documentTypeToName. Every type-specific constructor argument
         * is null (or empty for Receipt), so values held for the old type are not carried over.
         * NotProcessed and any unknown key reach the else branch and throw a plain Exception, so
         * only the other 15 keys are accepted.
         */
        fun replaceDocumentType(document: LoadedDocument, newDocumentType: String): LoadedDocument {
            return when (newDocumentType) {
                // Arguments are positional, and their order is not the same across constructors.
                // Here the key and label come before documentName and creation time. A null
                // documentName is passed as "" to every subtype constructor.
                BoardingPass -> BoardingPassDocument(
                    document.id,
                    document.shortId,
                    document.documentsPackId,
                    newDocumentType,
                    documentTypeToName(newDocumentType),
                    document.documentName ?: "",
                    document.dateTimeCreatedUtc,
                    document.isWasRead,
                    document.filledAutomatically
                ).apply {
                    // These five values are assigned in apply after construction, so they override
                    // whatever the constructor set. Each branch copies the same five. Any property
                    // not listed keeps the value the new object's constructor gives it.
                    documentPackIds = document.documentPackIds
                    dateTimeDeleted = document.dateTimeDeleted
                    dateTimeLastViewed = document.dateTimeLastViewed
                    fieldsDataVersion = document.fieldsDataVersion
                    imageDataVersion = document.imageDataVersion
                }
                // The six trailing nulls fill CashierOrderDocument's own parameters, so it starts
                // with none of those values set.
                CashierOrder -> CashierOrderDocument(
                    document.id,
                    document.shortId,
                    document.documentsPackId,
                    newDocumentType,
                    documentTypeToName(newDocumentType),
                    document.documentName ?: "",
                    document.dateTimeCreatedUtc,
                    document.isWasRead,
                    document.filledAutomatically,
                    null, null, null, null, null, null
                ).apply {
                    documentPackIds = document.documentPackIds
                    dateTimeDeleted = document.dateTimeDeleted
                    dateTimeLastViewed = document.dateTimeLastViewed
                    fieldsDataVersion = document.fieldsDataVersion
                    imageDataVersion = document.imageDataVersion
                }
                // DrivingLicenseDocument takes documentName and dateTimeCreatedUtc before the key
                // and label, the reverse of BoardingPassDocument. Positions must therefore follow
                // each constructor, not one shared pattern. Eleven nulls follow for its own
                // parameters.
                DrivingLicense -> DrivingLicenseDocument(
                    document.id,
                    document.shortId,
                    document.documentsPackId,
                    document.documentName ?: "",
                    document.dateTimeCreatedUtc,
                    newDocumentType,
                    documentTypeToName(newDocumentType),
                    document.isWasRead,
                    document.filledAutomatically,
                    null, null, null, null, null, null, null, null, null, null, null
                ).apply {
                    documentPackIds = document.documentPackIds
                    dateTimeDeleted = document.dateTimeDeleted
                    dateTimeLastViewed = document.dateTimeLastViewed
                    fieldsDataVersion = document.fieldsDataVersion
                    imageDataVersion = document.imageDataVersion
                }
                // Like BoardingPass, LoyalCard, MedicalPolicy, MedicalPrescription, RailwayTicket
                // and WarrantyCard, this constructor receives only the nine shared arguments.
                SalesReceipt -> SalesReceiptDocument(
                    document.id,
                    document.shortId,
                    document.documentsPackId,
                    newDocumentType,
                    documentTypeToName(newDocumentType),
                    document.documentName ?: "",
                    document.dateTimeCreatedUtc,
                    document.isWasRead,
                    document.filledAutomatically
                ).apply {
                    documentPackIds = document.documentPackIds
                    dateTimeDeleted = document.dateTimeDeleted
                    dateTimeLastViewed = document.dateTimeLastViewed
                    fieldsDataVersion = document.fieldsDataVersion
                    imageDataVersion = document.imageDataVersion
                }
                // Ten nulls follow the shared arguments; PassportDocument below uses the same
                // shape.
                InternationalPassport -> InternationalPassportDocument(
                    document.id,
                    document.shortId,
                    document.documentsPackId,
                    newDocumentType,
                    documentTypeToName(newDocumentType),
                    document.documentName ?: "",
                    document.dateTimeCreatedUtc,
                    document.isWasRead,
                    document.filledAutomatically,
                    null, null, null, null, null, null, null, null, null, null
                ).apply {
                    documentPackIds = document.documentPackIds
                    dateTimeDeleted = document.dateTimeDeleted
                    dateTimeLastViewed = document.dateTimeLastViewed
                    fieldsDataVersion = document.fieldsDataVersion
                    imageDataVersion = document.imageDataVersion
                }
                LoyalCard -> LoyalcardDocument(
                    document.id,
                    document.shortId,
                    document.documentsPackId,
                    newDocumentType,
                    documentTypeToName(newDocumentType),
                    document.documentName ?: "",
                    document.dateTimeCreatedUtc,
                    document.isWasRead,
                    document.filledAutomatically
                ).apply {
                    documentPackIds = document.documentPackIds
                    dateTimeDeleted = document.dateTimeDeleted
                    dateTimeLastViewed = document.dateTimeLastViewed
                    fieldsDataVersion = document.fieldsDataVersion
                    imageDataVersion = document.imageDataVersion
                }
                MedicalPolicy -> MedicalPolicyDocument(
                    document.id,
                    document.shortId,
                    document.documentsPackId,
                    newDocumentType,
                    documentTypeToName(newDocumentType),
                    document.documentName ?: "",
                    document.dateTimeCreatedUtc,
                    document.isWasRead,
                    document.filledAutomatically
                ).apply {
                    documentPackIds = document.documentPackIds
                    dateTimeDeleted = document.dateTimeDeleted
                    dateTimeLastViewed = document.dateTimeLastViewed
                    fieldsDataVersion = document.fieldsDataVersion
                    imageDataVersion = document.imageDataVersion
                }
                MedicalPrescription -> MedicalPrescriptionDocument(
                    document.id,
                    document.shortId,
                    document.documentsPackId,
                    newDocumentType,
                    documentTypeToName(newDocumentType),
                    document.documentName ?: "",
                    document.dateTimeCreatedUtc,
                    document.isWasRead,
                    document.filledAutomatically
                ).apply {
                    documentPackIds = document.documentPackIds
                    dateTimeDeleted = document.dateTimeDeleted
                    dateTimeLastViewed = document.dateTimeLastViewed
                    fieldsDataVersion = document.fieldsDataVersion
                    imageDataVersion = document.imageDataVersion
                }
                // Uses the DrivingLicense argument order, with four nulls after the shared values.
                Osago -> OsagoDocument(
                    document.id,
                    document.shortId,
                    document.documentsPackId,
                    document.documentName ?: "",
                    document.dateTimeCreatedUtc,
                    newDocumentType,
                    documentTypeToName(newDocumentType),
                    document.isWasRead,
                    document.filledAutomatically,
                    null, null, null, null
                ).apply {
                    documentPackIds = document.documentPackIds
                    dateTimeDeleted = document.dateTimeDeleted
                    dateTimeLastViewed = document.dateTimeLastViewed
                    fieldsDataVersion = document.fieldsDataVersion
                    imageDataVersion = document.imageDataVersion
                }
                Passport -> PassportDocument(
                    document.id,
                    document.shortId,
                    document.documentsPackId,
                    newDocumentType,
                    documentTypeToName(newDocumentType),
                    document.documentName ?: "",
                    document.dateTimeCreatedUtc,
                    document.isWasRead,
                    document.filledAutomatically,
                    null, null, null, null, null, null, null, null, null, null
                ).apply {
                    documentPackIds = document.documentPackIds
                    dateTimeDeleted = document.dateTimeDeleted
                    dateTimeLastViewed = document.dateTimeLastViewed
                    fieldsDataVersion = document.fieldsDataVersion
                    imageDataVersion = document.imageDataVersion
                }
                // Same argument order as DrivingLicense and Osago, followed by six nulls.
                PensionInsurance -> PensionInsuranceDocument(
                    document.id,
                    document.shortId,
                    document.documentsPackId,
                    document.documentName ?: "",
                    document.dateTimeCreatedUtc,
                    newDocumentType,
                    documentTypeToName(newDocumentType),
                    document.isWasRead,
                    document.filledAutomatically,
                    null, null, null, null, null, null
                ).apply {
                    documentPackIds = document.documentPackIds
                    dateTimeDeleted = document.dateTimeDeleted
                    dateTimeLastViewed = document.dateTimeLastViewed
                    fieldsDataVersion = document.fieldsDataVersion
                    imageDataVersion = document.imageDataVersion
                }
                RailwayTicket -> RailwayTicketDocument(
                    document.id,
                    document.shortId,
                    document.documentsPackId,
                    newDocumentType,
                    documentTypeToName(newDocumentType),
                    document.documentName ?: "",
                    document.dateTimeCreatedUtc,
                    document.isWasRead,
                    document.filledAutomatically
                ).apply {
                    documentPackIds = document.documentPackIds
                    dateTimeDeleted = document.dateTimeDeleted
                    dateTimeLastViewed = document.dateTimeLastViewed
                    fieldsDataVersion = document.fieldsDataVersion
                    imageDataVersion = document.imageDataVersion
                }
                // Receipt's own parameters are not all given null. After four nulls it receives
                // emptyList(), then thirteen more nulls and "" at the last position, so a retyped
                // document starts with an empty list there.
                Receipt -> ReceiptDocument(
                    document.id,
                    document.shortId,
                    document.documentsPackId,
                    newDocumentType,
                    documentTypeToName(newDocumentType),
                    document.documentName ?: "",
                    document.dateTimeCreatedUtc,
                    document.isWasRead,
                    document.filledAutomatically,
                    null, null, null, null,
                    emptyList(),
                    null, null, null, null, null, null, null, null, null, null, null, null, null,
                    ""
                ).apply {
                    documentPackIds = document.documentPackIds
                    dateTimeDeleted = document.dateTimeDeleted
                    dateTimeLastViewed = document.dateTimeLastViewed
                    fieldsDataVersion = document.fieldsDataVersion
                    imageDataVersion = document.imageDataVersion
                }
                WarrantyCard -> WarrantyCardDocument(
                    document.id,
                    document.shortId,
                    document.documentsPackId,
                    newDocumentType,
                    documentTypeToName(newDocumentType),
                    document.documentName ?: "",
                    document.dateTimeCreatedUtc,
                    document.isWasRead,
                    document.filledAutomatically
                ).apply {
                    documentPackIds = document.documentPackIds
                    dateTimeDeleted = document.dateTimeDeleted
                    dateTimeLastViewed = document.dateTimeLastViewed
                    fieldsDataVersion = document.fieldsDataVersion
                    imageDataVersion = document.imageDataVersion
                }
                // Falls back to the base LoadedDocument, which gets no type-specific arguments.
                // Its constructor takes dateTimeCreatedUtc before documentName and receives
                // documentName as is. So a null name stays null here, while every subtype branch
                // turns it into "".
                UnrecognizedDocument -> LoadedDocument(
                    document.id,
                    document.shortId,
                    document.documentsPackId,
                    newDocumentType,
                    documentTypeToName(newDocumentType),
                    document.dateTimeCreatedUtc,
                    document.documentName,
                    document.isWasRead,
                    document.filledAutomatically
                ).apply {
                    documentPackIds = document.documentPackIds
                    dateTimeDeleted = document.dateTimeDeleted
                    dateTimeLastViewed = document.dateTimeLastViewed
                    fieldsDataVersion = document.fieldsDataVersion
                    imageDataVersion = document.imageDataVersion
                }
                else -> throw Exception("Document type not declared.")
            }
        }

        /**
         * Fifteen full labels: every label from documentTypeToName except the NotProcessed one, so
         * nameToDocumentType on any entry never yields NotProcessed. sorted() orders by UTF-16
         * code units, not locale rules. For example, "Паспорт РФ" comes before "Посадочный талон"
         * because 'а' precedes 'о'.
         */
        val documentTypeNames = listOf(
            "Посадочный талон",
            "Кассовый ордер",
            "Водительское удостоверение",
            "Заграничный паспорт",
            "Карта лояльности",
            "Медицинский полис",
            "Рецепт врача",
            "ОСАГО",
            "Паспорт РФ",
            "СНИЛС",
            "Билет РЖД",
            "Кассовый чек",
            "Квитанция",
            "Гарантийный талон",
            "Прочие документы"
        ).sorted()
    }
}

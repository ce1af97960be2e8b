/*
 * Turns one JSON document object into the LoadedDocument subclass chosen by its
 * documentTypeSystemName field. When this class is registered with Gson, Gson calls deserialize
 * for each LoadedDocument it reads. The method reads the type name, maps it to a class through the
 * DocumentTypes constants, and hands the whole object to a second Gson that fills in that class's
 * fields.
 */
package com.jalsatix.doki.network.gson.deserializer

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.jalsatix.doki.entities.documents.BoardingPassDocument
import com.jalsatix.doki.entities.documents.CashierOrderDocument
import com.jalsatix.doki.entities.documents.DrivingLicenseDocument
import com.jalsatix.doki.entities.documents.InternationalPassportDocument
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.documents.LoyalcardDocument
import com.jalsatix.doki.entities.documents.MedicalPolicyDocument
import com.jalsatix.doki.entities.documents.MedicalPrescriptionDocument
import com.jalsatix.doki.entities.documents.NotProcessedDocument
import com.jalsatix.doki.entities.documents.OsagoDocument
import com.jalsatix.doki.entities.documents.PassportDocument
import com.jalsatix.doki.entities.documents.PensionInsuranceDocument
import com.jalsatix.doki.entities.documents.RailwayTicketDocument
import com.jalsatix.doki.entities.documents.ReceiptDocument
import com.jalsatix.doki.entities.documents.SalesReceiptDocument
import com.jalsatix.doki.entities.documents.WarrantyCardDocument
import com.jalsatix.doki.entities.others.DocumentTypes
import java.lang.reflect.Type

/**
 * Builds each document as the subclass its documentTypeSystemName names. Unknown or missing
 * names give a plain LoadedDocument.
 */
class DocumentsDeserializer : JsonDeserializer<LoadedDocument> {

    /**
     * A plain Gson without this deserializer, so reading the concrete class does not call back
     * into it.
     */
    private val gson = Gson()

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): LoadedDocument {
        // The safe cast gives null when the field is missing, JSON null, an object or an array,
        // and all of these fall to the else branch. json.asJsonObject throws IllegalStateException
        // if the element itself is not an object.
        val systemName = (json.asJsonObject.get("documentTypeSystemName") as? JsonPrimitive)?.asString

        // Matching is exact string equality against the DocumentTypes constants, so a name that
        // differs only in case also gives a plain LoadedDocument.
        val documentClass = when (systemName) {
            DocumentTypes.NotProcessed -> NotProcessedDocument::class.java
            DocumentTypes.BoardingPass -> BoardingPassDocument::class.java
            DocumentTypes.CashierOrder -> CashierOrderDocument::class.java
            DocumentTypes.DrivingLicense -> DrivingLicenseDocument::class.java
            DocumentTypes.InternationalPassport -> InternationalPassportDocument::class.java
            DocumentTypes.LoyalCard -> LoyalcardDocument::class.java
            DocumentTypes.MedicalPolicy -> MedicalPolicyDocument::class.java
            DocumentTypes.MedicalPrescription -> MedicalPrescriptionDocument::class.java
            DocumentTypes.Osago -> OsagoDocument::class.java
            DocumentTypes.Passport -> PassportDocument::class.java
            DocumentTypes.PensionInsurance -> PensionInsuranceDocument::class.java
            DocumentTypes.RailwayTicket -> RailwayTicketDocument::class.java
            DocumentTypes.Receipt -> ReceiptDocument::class.java
            DocumentTypes.SalesReceipt -> SalesReceiptDocument::class.java
            DocumentTypes.WarrantyCard -> WarrantyCardDocument::class.java
            else -> LoadedDocument::class.java
        }

        // Key names must match the field names of the chosen class unless those fields carry
        // @SerializedName. A value of the wrong JSON type throws JsonSyntaxException out of
        // deserialize.
        return gson.fromJson(json, documentClass)
    }
}

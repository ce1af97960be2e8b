/*
 * Models a receipt document. The constructor hands the common document fields to the superclass
 * and stores the receipt fields, nearly all of them nullable strings. createSearchImage adds those
 * fields and the item names to the inherited search text. The label methods build a caption from
 * the type, sum and date. formatDate exposes receiptDate only when it parses as a date, and
 * getEmptyFields reports which of five required fields are still blank.
 */
package com.jalsatix.doki.entities.documents

import com.jalsatix.doki.entities.others.DocumentTypes
import com.jalsatix.doki.helpers.isDate
import com.jalsatix.doki.interfaces.IFilledDocumentInfo

class ReceiptDocument : LoadedDocument, IFilledDocumentInfo {

    var number: String?
    var organization: String?
    var kktSerialNumber: String?
    var kktRegistrationNumber: String?
    var items: List<RecieptDocumentItem>
    var vat: String?
    var sumRub: String?
    var paymentForm: String?
    var taxSystem: String?
    var cashierName: String?
    var inn: String?
    var sellerName: String?
    var paymentAddress: String?
    var fn: String?
    var fd: String?
    var fpd: String?
    var receiptDate: String?
    var receiptStatus: Int?
    var receiptStatusDisplayName: String

    /**
     * The superclass receives dateTimeCreatedUtc before documentName, which is the reverse of this
     * constructor's parameter order.
     */
    constructor(
        id: String, shortId: String, documentsPackId: String?,
        documentTypeSystemName: String, documentTypeDisplayName: String,
        documentName: String, dateTimeCreatedUtc: Long, isWasRead: Boolean, filledAutomatically: Boolean,
        number: String?, organization: String?, kktSerialNumber: String?,
        kktRegistrationNumber: String?, items: List<RecieptDocumentItem>,
        vat: String?, sumRub: String?, paymentForm: String?, taxSystem: String?,
        cashierName: String?, inn: String?, sellerName: String?, paymentAddress: String?,
        fn: String?, fd: String?, fpd: String?, receiptDate: String?, receiptStatus: Int?,
        receiptStatusDisplayName: String
    ) : super(
        id,
        shortId, documentsPackId, documentTypeSystemName, documentTypeDisplayName, dateTimeCreatedUtc,
        documentName, isWasRead, filledAutomatically
    ) {
        this.number = number
        this.organization = organization
        this.kktSerialNumber = kktSerialNumber
        this.kktRegistrationNumber = kktRegistrationNumber
        this.items = items
        this.vat = vat
        this.sumRub = sumRub
        this.paymentForm = paymentForm
        this.taxSystem = taxSystem
        this.cashierName = cashierName
        this.inn = inn
        this.sellerName = sellerName
        this.paymentAddress = paymentAddress
        this.fn = fn
        this.fd = fd
        this.fpd = fpd
        this.receiptDate = receiptDate
        this.receiptStatus = receiptStatus
        this.receiptStatusDisplayName = receiptStatusDisplayName
    }

    override fun createSearchImage(): String {
        // Starts from the inherited search text and appends one line per receipt field.
        // receiptDate and receiptStatus are left out, so searching by them finds nothing.
        val text = super.createSearchImage()
        val searchImage = StringBuilder(text)
        searchImage.append(number).appendln()
        searchImage.append(organization).appendln()
        searchImage.append(kktSerialNumber).appendln()
        searchImage.append(kktRegistrationNumber).appendln()
        searchImage.append(vat).appendln()
        searchImage.append(paymentForm).appendln()
        searchImage.append(taxSystem).appendln()
        searchImage.append(cashierName).appendln()
        searchImage.append(inn).appendln()
        searchImage.append(sellerName).appendln()
        searchImage.append(paymentAddress).appendln()
        searchImage.append(fn).appendln()
        searchImage.append(fd).appendln()
        searchImage.append(fpd).appendln()
        searchImage.append(sumRub).appendln()
        // Item names go last, one per line, in list order.
        items?.forEach {
            searchImage.append(it.name).appendln()
        }
        return searchImage.toString()
    }

    override fun formatShortLabel(): String {
        return formatLongLabel()
    }

    override fun formatLongLabel(): String {
        // For example, sumRub "150" with an empty receiptDate gives the short type name followed
        // by " на 150". A null or empty part is skipped entirely.
        var label = DocumentTypes.documentTypeToShortName(documentTypeSystemName)
        if (sumRub.isNullOrEmpty()
            .not()
        ) label += " на $sumRub"
        if (receiptDate.isNullOrEmpty()
                .not()
        ) label += " от $receiptDate"
        return label
    }

    /**
     * The unbraced outer if guards only the inner return, so a null, empty or non-date receiptDate
     * falls through to the empty string.
     */
    override fun formatDate(): String {
        if (receiptDate.isNullOrEmpty()
                .not()
        )
            if (receiptDate!!.isDate()) return receiptDate!!
        return ""
    }

    override fun getEmptyFields(): MutableList<String> {
        val emptyFields = mutableListOf<String>()
        // Uses isNullOrBlank, so a whitespace-only value counts as empty here, though the label
        // methods test isNullOrEmpty and would still print it.
        if (sumRub.isNullOrBlank()) emptyFields.add("sumRub")
        if (inn.isNullOrBlank()) emptyFields.add("inn")
        if (sellerName.isNullOrBlank()) emptyFields.add("sellerName")
        if (paymentAddress.isNullOrBlank()) emptyFields.add("paymentAddress")
        // receiptDate is reported under the key dateOfIssue, not its property name, so consumers
        // of this list must match that key.
        if (receiptDate.isNullOrBlank()) emptyFields.add("dateOfIssue")
        return emptyFields
    }
}

/*
 * Gson maps the JSON field qr_string to and from qrCode.
 */
package chapters.qr_codes

import com.google.gson.annotations.SerializedName

class QrValidationResponse(@SerializedName(value = "qr_string") val qrCode: String)

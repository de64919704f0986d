/*
 * Model lifecycle hooks plus conversion of failures into display messages.
 */
package raltario

import retrofit2.Response

interface IBaseModel {
    fun onInit()
    fun onDestroy()
    fun getError(ex: Throwable): String
    fun getErrorFromResponse(response: Response<*>): String
}

/*
 * Result of an API call: a success body or an error message.
 */
package cz.jalmevel.et_kutils.network.api

sealed class ApiResponse<T>

class ApiSuccessResponse<T>(val body: T) : ApiResponse<T>()

class ApiErrorResponse<T>(val errorMessage: String) : ApiResponse<T>()

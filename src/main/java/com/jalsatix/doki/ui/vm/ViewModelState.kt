/*
 * Closed set of states a view model posts to its observers: success variants, some carrying a
 * result of any type, plus error, ban, small-image and progress states. Because the class is
 * sealed, a when over it can cover every case without an else.
 */
package com.jalsatix.doki.ui.vm

sealed class ViewModelState {

    class SuccessState<out T>(val result: T) : ViewModelState()
    class SuccessWithoutResult() : ViewModelState()
    class SuccessChangePass() : ViewModelState()
    class SuccessChangePhone() : ViewModelState()
    class SuccessAuth() : ViewModelState()
    class SuccessBindSocial() : ViewModelState()
    class SuccessUnbindSocial() : ViewModelState()
    class SuccessRegistrationRequest() : ViewModelState()
    class SuccessAuthDemo<out T>(val result: T) : ViewModelState()
    class SuccessAuthBySocial<out T>(val result: T) : ViewModelState()
    class ErrorState(val errorText: CharSequence) : ViewModelState()
    class SmallImageError() : ViewModelState()
    /**
     * UploadFilesVM posts this instead of ErrorState when handleError returns a LoginError.
     */
    class BanState(val errorText: CharSequence) : ViewModelState()
    class ProgressState(val inProgress: Boolean) : ViewModelState()
    class SubscriptionConfirmed<out T>(val result: T) : ViewModelState()
}

package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cz.jalmevel.cityguide.model.NotifBody
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.et_kutils.network.api.ApiErrorResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import kotlin.concurrent.thread

class NotificationRepository {
    companion object {
        /** The last config that loaded: a failed load hands it on with its error. */
        private var lastLoaded: NotifBody? = null
    }

    fun notificationConfig(): LiveData<Resource<NotifBody>> = MutableLiveData(Resource<NotifBody>(Status.LOADING, null)).also { live ->
        thread {
            live.postValue(when (val response = CityguideClient.instance.getNotificationConfig()) {
                is ApiSuccessResponse -> Resource(Status.SUCCESS, response.body.also { lastLoaded = it })
                is ApiErrorResponse -> Resource(Status.ERROR, lastLoaded, response.errorMessage)
            })
        }
    }
}

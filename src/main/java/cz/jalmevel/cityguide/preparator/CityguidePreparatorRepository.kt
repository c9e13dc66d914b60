package cz.jalmevel.cityguide.preparator

import cz.jalmevel.cityguide.DB

class CityguidePreparatorRepository {
    fun getUpdateContentUrlLiveData() = DB.controlDao().getUpdateContentUrl()
}

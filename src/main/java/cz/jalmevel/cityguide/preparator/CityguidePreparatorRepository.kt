package cz.jalmevel.cityguide.preparator

import cz.jalmevel.cityguide.DB

class CityguidePreparatorRepository {
    /** The update-content url of the imported data; it emits again whenever an import changes it. */
    fun getUpdateContentUrlLiveData() = DB.controlDao().getUpdateContentUrl()
}

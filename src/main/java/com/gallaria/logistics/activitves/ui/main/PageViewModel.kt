/*
 * Holds a section number set through setIndex and derives the text LiveData from it as a greeting
 * naming that section.
 */
package com.gallaria.logistics.activitves.ui.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

class PageViewModel : ViewModel() {

    private val _index = MutableLiveData<Int>()
    /**
     * For index 3 this yields "Hello world from section: 3"; text has no value until setIndex is
     * first called.
     */
    val text: LiveData<String> = Transformations.map(_index) {
        "Hello world from section: $it"
    }

    fun setIndex(index: Int) {
        _index.value = index
    }
}

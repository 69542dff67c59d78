/*
 * Pages instruction fragments through a FragmentStatePagerAdapter, reporting the page count passed
 * in and, whenever page 0 is built, copying the first instruction's title and text into two shared
 * TextViews.
 */
package com.gallaza.gallazaSdk.UI.UIHelpers.Instructions

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.widget.TextView

import com.gallaza.idenfysdk.core.models.InstructionModel

class InstructionPagerAdapter(fm: FragmentManager, private val instructionModels: List<InstructionModel>, private val title: TextView, private val text: TextView, private val pageCount: Int) : FragmentStatePagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
        // Only position 0 writes the header, and an empty instructionModels list makes this index
        // throw.
        if (position == 0) {
            title.text = instructionModels[0].instructionTitle
            text.text = instructionModels[0].instructionText
        }

        return InstructionFragment().newInstance(position)
    }

    override fun getCount(): Int {
        return pageCount
    }
}

/*
 * Declares the view contract, whose loading indicator has default colors.
 */
package io.utk.ui.features.base

interface BaseContract {

  interface View {

    fun showLoading( progressColor: Int = 0xFF3B8686.toInt(),
                     backgroundColor: Int = 0)

  }


}

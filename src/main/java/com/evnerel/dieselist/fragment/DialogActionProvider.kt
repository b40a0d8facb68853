/*
 * Four click callbacks: three numbered buttons and a delete button.
 */
package com.evnerel.dieselist.fragment

interface DialogActionProvider {

    fun onButtonOneClick()

    fun onButtonTwoClick()

    fun onButtonThreeClick()

    fun onButtonDeleteClick()
}

/*
 * The two states a confirmation request can report: waiting or confirmed.
 */
package com.renrarix.terrarenew.core

enum class ConfirmationState { PENDING, CONFIRMED }

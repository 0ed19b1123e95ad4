/*
 * Carries a block entity's block position with an untyped generator payload.
 */
package com.renrarix.terrarenew.renewal

data class GeneratedBlockEntityData(val x: Int, val y: Int, val z: Int, val payload: Any)

package com.renrarix.terrarenew.nms

import net.bytebuddy.implementation.bind.annotation.FieldValue
import net.bytebuddy.implementation.bind.annotation.RuntimeType

/**
 * Byte Buddy delegation target for the generated chunk holder's getPersistedStatus and
 * getLatestStatus: the holder's status is that of the proto chunk it carries.
 */
object HolderStatusInterceptor {
    @JvmStatic
    @RuntimeType
    fun status(@FieldValue("terrarenewChunk") chunk: Any): Any =
        chunk.javaClass.getMethod("getPersistedStatus").invoke(chunk)
}

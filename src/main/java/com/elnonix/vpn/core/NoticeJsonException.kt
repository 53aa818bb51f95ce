package com.elnonix.vpn.core

/**
 * Исключение парсера JSON [NoticeJson]: позволяет отличить битый файл от
 * отсутствующего.
 */
internal class NoticeJsonException(message: String) : RuntimeException(message)

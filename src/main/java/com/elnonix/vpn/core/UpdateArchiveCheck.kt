package com.elnonix.vpn.core

/** Проверка скачанного APK обновления до установки: причины, по которым
 *  Android откажется поставить его поверх установленного приложения,
 *  с пояснением для пользователя. */

/** Библиотеки, которые должны быть в пакете для выбранной архитектуры устройства. */
val REQUIRED_NATIVE_LIBRARIES = listOf(
    "libapp.so",
    "libflutter.so",
    "librust_lib_freenet_flutter.so",
    "libgojni.so",
    "libhev-socks5-tunnel.so",
)

/** Имя asset-файла с маркером канала раздачи. */
const val CHANNEL_MARKER_ASSET = "freenet_channel.txt"
/** Путь маркера канала внутри APK. */
const val CHANNEL_MARKER_ENTRY = "assets/$CHANNEL_MARKER_ASSET"
/** Предел чтения маркера канала из архива, в байтах. */
const val CHANNEL_MARKER_MAX_BYTES = 64L

/** Причина, по которой пакет нельзя поставить поверх установленного приложения,
 *  или `null`, если препятствий нет. `facts == null` — архив не прочитан. */
internal fun archiveRejection(facts: ArchiveFacts?, installed: InstalledFacts): ArchiveRejection? {
    // Checks run in a fixed order and the first failure is returned, so each reason also implies
    // every earlier check passed.
    if (facts == null) return ArchiveRejection(
        code = "unreadable",
        reason = "файл обновления не читается как пакет Android",
    )
    val pkg = facts.packageName ?: return ArchiveRejection(
        code = "package_unknown",
        reason = "в пакете не прочитано имя приложения",
    )
    if (pkg != installed.packageName) return ArchiveRejection(
        code = "package_foreign",
        reason = "пакет предназначен другому приложению ($pkg)",
    )
    val code = facts.versionCode ?: return ArchiveRejection(
        code = "version_unknown",
        reason = "в пакете не прочитана версия",
    )
    // An equal versionCode is refused too: 5 against installed 5 gives version_not_newer.
    if (code <= installed.versionCode) return ArchiveRejection(
        code = "version_not_newer",
        reason = "версия пакета не новее установленной ($code ≤ ${installed.versionCode})",
    )
    val minSdk = facts.minSdk ?: return ArchiveRejection(
        code = "min_sdk_unknown",
        reason = "в пакете не прочитана минимальная версия Android",
    )
    if (minSdk > installed.sdkInt) return ArchiveRejection(
        code = "min_sdk_too_new",
        reason = "пакет требует Android API $minSdk, на устройстве ${installed.sdkInt}",
    )
    if (facts.signerDigests.isEmpty()) return ArchiveRejection(
        code = "signature_unknown",
        reason = "у пакета не прочитана подпись — неподписанный или повреждённый файл",
    )
    // Without this, an empty installed set would make the overlap test below always fail and be
    // misreported as a key mismatch.
    if (installed.signerDigests.isEmpty()) return ArchiveRejection(
        code = "installed_signature_unknown",
        reason = "не прочитана подпись установленного приложения",
    )
    // One shared digest is enough: the sets need only overlap, not be equal, so a package with
    // digests {A, B} passes against an installed {B}.
    if (facts.signerDigests.none { it in installed.signerDigests }) return ArchiveRejection(
        code = "signature_mismatch",
        reason = "пакет подписан другим ключом — обновление поверх этой установки невозможно",
    )
    // The installed channel is checked first, so a missing marker on both sides reports
    // installed_channel_unknown.
    val installedChannel = installed.channel ?: return ArchiveRejection(
        code = "installed_channel_unknown",
        reason = "не прочитан канал установленного приложения",
    )
    val packageChannel = facts.channel
        ?: return ArchiveRejection("channel_unknown", "в пакете нет маркера канала раздачи")
    if (packageChannel != installedChannel) return ArchiveRejection(
        code = "channel_mismatch",
        reason = "пакет другого канала раздачи ($packageChannel, установлен $installedChannel)",
    )
    // Первая по предпочтению архитектура устройства, для которой в пакете есть библиотеки.
    val installedAbi = installed.supportedAbis.firstOrNull { it in facts.nativeLibraries.keys }
        ?: return ArchiveRejection(
            code = "abi_missing",
            reason = "в пакете нет библиотек для архитектуры этого устройства " +
                "(${installed.supportedAbis.joinToString(", ")})",
        )
    val missingLibraries = REQUIRED_NATIVE_LIBRARIES.filterNot {
        // getValue never throws here, because installedAbi was picked only from keys of this same
        // map.
        it in facts.nativeLibraries.getValue(installedAbi)
    }
    if (missingLibraries.isNotEmpty()) return ArchiveRejection(
        code = "abi_incomplete",
        reason = "в пакете для архитектуры $installedAbi нет ${missingLibraries.joinToString(", ")} " +
            "— приложение не запустится",
    )
    return null
}

/** Флаги PackageManager для чтения подписей архива: на API 28+ к GET_SIGNATURES
 *  добавляется GET_SIGNING_CERTIFICATES. */
fun archiveSignatureFlags(sdkInt: Int): Int =
    if (sdkInt >= android.os.Build.VERSION_CODES.P) {
        // GET_SIGNING_CERTIFICATES exists only from API 28, so older devices get GET_SIGNATURES
        // alone.
        android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES or
            android.content.pm.PackageManager.GET_SIGNATURES
    } else {
        android.content.pm.PackageManager.GET_SIGNATURES
    }

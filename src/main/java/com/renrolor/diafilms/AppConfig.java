/*
 * Process-wide switches and settings held as static fields; all are mutable except the two SKU
 * flags. DownloadXmlTask reads the preload counts, the User-Agent name and the image-logging flag.
 */
package com.renrolor.diafilms;

public class AppConfig {
    /**
     * Static initializers run in declaration order, so this reads createCatalogMode before its
     * initializer runs and gets the default false; editing createCatalogMode's initializer does
     * not change this value.
     */
    public static boolean useXMLParsing = AppConfig.createCatalogMode;
    public static boolean useLocalAdditionalJson = true;
    public static String additionalJsonUrl = "https://drive.google.com/uc?authuser=0&id=1cHBcrZmYqGieSy_pTirq3U5oGGsJsqaN&export=download";

    public static boolean logImageProcessing = false;
    public static boolean showItemDetailsBeforeShow = true;

    public static boolean isDiafimViewMode = true;

    public static boolean showPayFuctionInMainMenu = false;
    public static boolean release = true;
    public static boolean showPromoInMainMenu = true;
    public static boolean createCatalogMode = false;
    public static boolean useTPEInImagesDownloads = false;
    public static boolean ignoreCheckSumIfSizeOk = false;

    public static boolean checkFileChecksumAfterDownload = true;

    public static boolean useLocalTranslatesJson = true;
    public static String tranlatesJsonUrl = null;

    /**
     * Sent as the User-Agent header on the hi-res preload requests in DownloadXmlTask.
     */
    public static String httpUserAgentCustomName = "com.renrolor.diafilms 1.7.25";

    public static String shareLink = "http://com.renrolor.diafilms/";
    public static boolean showAdBanerOnMain = true;
    public static final boolean YEARLY_SKU_BLOCKED = true;
    public static final boolean MONTHLY_SKU_CONFIRM = true;
    public static boolean removeOldImageOnDownloadToShelter = false;
    public static boolean skipAlreadyDownloaded = true;
    /**
     * Evaluated once at class load from release, which is already true above, so it starts false;
     * assigning release later does not update it, and the same holds for the other flags derived
     * from !release.
     */
    public static boolean showEditForTranslatedItemTextView = !release;

    public static boolean showTranslaterEditor = false;
    public static boolean forceShowTranslatesButton = !release;

    public static boolean showTranslaterRunProcess = !release;
    public static boolean useUniversalTranslatesLayout = !release;
    public static boolean enableTranslatesInRelease = false;
    public static boolean useFirebaseStorageForCacheImages = true;
    /**
     * Both preload counts are inclusive upper page indexes in runPreloadingBook: 3 gives hi-res
     * images for pages 0 to 3, and 2 gives thumbnails for pages 0 to 2.
     */
    public static int firstPreloadCountForHiRes = 3;
    public static int firstPreloadCountForThumbnail = 2;
    public static boolean useFastUploadStorageAlgoSkipNotExistResised = false;
    public static boolean limitKeyDown = false;
}

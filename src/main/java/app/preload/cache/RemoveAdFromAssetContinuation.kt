package app.preload.cache

/**
 * Remove the adId from a video asset
 * If the adId is the last matching adId that there are preloaded assets for, delete the entity
 * @param adId where only one of the possible many should be removed
 */
suspend fun CacheController.removeAdFromAsset(adId: String) {
    getEntityWithPreloadAdId(adId)?.let { urlEntity ->
        urlEntity.adsToPreloadIdSet.remove(adId)

        if (urlEntity.adsToPreloadIdSet.isEmpty()) {
            deleteEntity(urlEntity)
        }
    }
}

package ad.attribution;

/**
 * 初始化回调
 */
public interface InitCallback {

    /**
     * 初始化成功调用此回调
     */
    void onInitialized();
}

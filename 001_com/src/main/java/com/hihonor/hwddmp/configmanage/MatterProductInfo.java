/*
 * Mutable holder for a product id, its Matter model JSON and whether the product supports Matter.
 */
package com.hihonor.hwddmp.configmanage;

public class MatterProductInfo {
    private String matterModelJson;
    private String productId;
    /**
     * Defaults to false until setSupportMatter is called. The setter and getter names drop or keep
     * the "is" prefix differently from the field.
     */
    private boolean isSupportMatter;

    public String getMatterModelJson() {
        return matterModelJson;
    }

    public String getProductId() {
        return productId;
    }

    public boolean isSupportMatter() {
        return isSupportMatter;
    }

    public void setMatterModelJson(String matterModelJson) {
        this.matterModelJson = matterModelJson;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setSupportMatter(boolean supportMatter) {
        isSupportMatter = supportMatter;
    }

    @Override
    public String toString() {
        // Prints the support flag first, then the model JSON and product id.
        return "MatterProductInfo{"
            + "isSupportMatter=" + isSupportMatter
            + ", matterModelJson='" + matterModelJson + '\''
            + ", productId='" + productId + '\''
            + '}';
    }
}

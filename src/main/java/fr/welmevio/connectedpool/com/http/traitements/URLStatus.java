package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * Reads the v2 state of a module (GET .../status) and applies it to the product with
 * handleState. The same parser reads the "status" object of the module JSON of the server.
 */
public class URLStatus extends BaseGestionURL {

    public URLStatus(Product product) {
        super(product, true);
        mTAG = "URLStatus";
        endpoint = "status";
    }

    @Override
    protected boolean get() {
        return true;
    }

    @Override
    public int litReponseGET(String sReponse) {
        return handleState(sReponse);
    }
}

/*
 * Builds three page addresses on one verification service from a product code and a check code.
 * The addresses differ only in page name. The display text is both codes separated by a space.
 */
package com.google.zxing.client.result;

/**
 * A product's anti-counterfeit check: the 13-digit product code and the 8-digit check code that
 * the user reads off the label. The three addresses open the check's result image, the product's
 * page and the buying guide in the browser.
 */
public final class ProductVerifyParsedResult extends ParsedResult {

	private static final String VERIFY_SERVICE = "http://www.productverify.example/verify/";

	private final String productCode;
	private final String verifyCode;

	public ProductVerifyParsedResult(String productCode, String verifyCode) {
		super(ParsedResultType.PRODUCT);
		this.productCode = productCode;
		this.verifyCode = verifyCode;
	}

	private String build(String page) {
		// The codes are appended without URL encoding, so they must already be valid in a query
		// string. Example: product 6900000000001 with check 12345678 gives
		// "...image.aspx?code=6900000000001&pwd=12345678".
		return VERIFY_SERVICE + page + "?code=" + productCode + "&pwd=" + verifyCode;
	}

	public String getVerifyImage() {
		return build("image.aspx");
	}

	public String getVerifyHtml() {
		return build("info.aspx");
	}

	public String getVerifyGuide() {
		return build("guide.aspx");
	}

	@Override
	public String getDisplayResult() {
		return productCode + " " + verifyCode;
	}
}

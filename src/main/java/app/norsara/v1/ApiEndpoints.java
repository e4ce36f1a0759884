/*
 * Holds the server endpoint addresses as instance fields, all on one host under its api/users,
 * api/search and api/search/android paths. Callers create an ApiEndpoints and read the field they
 * need; Wishlist, for example, creates one for each load and posts to userWishlistUrl. The first
 * group of fields is final. The second group can be reassigned on an instance, which changes only
 * that instance's value.
 */
package app.norsara.v1;

public class ApiEndpoints {
    /**
     * Account endpoints under api/users. These and the other final fields keep one fixed address
     * for the life of each instance.
     */
    public final String phoneUrl                  = "https://www.docfinder.example/api/users/phone.php";
    public final String registerUrl               = "https://www.docfinder.example/api/users/register.php";
    public final String loginUrl                  = "https://www.docfinder.example/api/users/login.php";
    public final String forgotUrl                 = "https://www.docfinder.example/api/users/forgot.php";
    public final String checkCodeForgotUrl        = "https://www.docfinder.example/api/users/check_code_forgot.php";
    public final String updatePasswordUrl         = "https://www.docfinder.example/api/users/update_password.php";
    public final String changeNameUrl             = "https://www.docfinder.example/api/users/change_name.php";
    public final String changePhoneUrl            = "https://www.docfinder.example/api/users/change_phone.php";
    public final String changeEmailUrl            = "https://www.docfinder.example/api/users/change_email.php";
    public final String changePasswordUrl         = "https://www.docfinder.example/api/users/change_password.php";
    public final String userSearchDocumentUrl     = "https://www.docfinder.example/api/search/android/user_android_search_document.php";
    public final String addUserWishlistUrl        = "https://www.docfinder.example/api/search/android/add_user_wishlist.php";
    public final String userDownloadUrl           = "https://www.docfinder.example/api/search/android/user_download.php";
    /**
     * Wishlist posts a form with the single field user_code to this address and expects a JSON
     * reply.
     */
    public final String userWishlistUrl           = "https://www.docfinder.example/api/search/android/user_wishlist.php";
    public final String userHistoryUrl            = "https://www.docfinder.example/api/search/android/user_history.php";
    public final String userReportDocumentUrl     = "https://www.docfinder.example/api/search/android/user_report_document.php";
    public final String userDeleteWishlistUrl     = "https://www.docfinder.example/api/search/android/user_delete_wishlist.php";
    public final String userPreviewUrl            = "https://www.docfinder.example/api/search/android/user_preview.php";
    public final String userLogoutUrl             = "https://www.docfinder.example/api/search/android/user_logout.php";
    /**
     * checkPhoneNumberUrl sits under api/users even though it follows the search/android group.
     */
    public final String checkPhoneNumberUrl       = "https://www.docfinder.example/api/users/check_phone_number.php";

    /**
     * From here on the fields are not final, so any code holding an instance can point one of them
     * elsewhere. A new ApiEndpoints starts again from these literals.
     */
    public String suggestionUrl             = "https://www.docfinder.example/api/search/suggestion.php";
    public String detailSearchUrl           = "https://www.docfinder.example/api/search/android/detailSearchAndroid.php";
    public String downloadUrl               = "https://www.docfinder.example/api/search/android/downloadDocument.php";
    public String checkUrl                  = "https://www.docfinder.example/api/search/android/checkUrl.php";
    /**
     * suggestionUrl, checkVersionUrl and reportDocumentUrl sit directly under api/search, not
     * under its android subfolder.
     */
    public String checkVersionUrl           = "https://www.docfinder.example/api/search/check_version.php";
    public String generatePhoneCodeUrl      = "https://www.docfinder.example/api/search/android/generatePhoneCode.php";
    public String historyUrl                = "https://www.docfinder.example/api/search/android/history.php";
    public String addWishlistUrl            = "https://www.docfinder.example/api/search/android/add_wishlist.php";
    public String wishlistUrl               = "https://www.docfinder.example/api/search/android/wishlist.php";
    public String reportDocumentUrl         = "https://www.docfinder.example/api/search/report_document.php";
    public String deleteWishlistUrl         = "https://www.docfinder.example/api/search/android/deleteWishlist.php";
}

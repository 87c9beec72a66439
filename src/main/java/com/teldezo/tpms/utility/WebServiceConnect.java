/*
 * Sends one web-service request on a background thread and delivers the result to a Handler as a
 * Message. Connectivity is decided once in the constructor. When the login mode is "offline",
 * there is no check and isConnect stays false, except in the ProgressView constructor, which
 * always checks. onPreExecute shows a dialog or a view, doInBackground fetches and parses by
 * ParserType, and onPostExecute dismisses the dialog and dispatches the message. Message.what is
 * SUCCESS_GET_HTTP_DATA, ERROR_HTTP or ERROR_Parser.
 */
package com.teldezo.tpms.utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.teldezo.tpms.app.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class WebServiceConnect extends AsyncTask<WebServiceDO.WebServiceFuncDO, Void, Message> {

    private Context     context ;
    /**
     * These codes go into Message.what for the handler.
     */
    public static int   ERROR_HTTP          =   1 ;
    public static int   ERROR_Parser        =   2 ;
    public static int   SUCCESS_GET_HTTP_DATA   =   3 ;
    public static int   SUCCESS_GET_STORE_DATA =   4 ;

    private String      JSON_RETURN_DATA    =   "JSON's Data" ;
    private Handler     handler ;
    /**
     * Fixed at construction; when false, doInBackground skips the network entirely.
     */
    private boolean     isConnect           =   false ;
    private ProgressDialog  pdProgress ;
    private boolean     isShowProgress      =   true ;
    private View        ProgressView ;
    private String      PrgressDesc         =   "?\ufffd\ufffd?\u8cc7\ufffd?\ufffd?.." ;

    /**
     * Leaves context and handler null and isConnect false, so a task built this way takes the
     * offline branch and dispatches nothing.
     */
    public WebServiceConnect(){

    }

    public WebServiceConnect(Context context,Handler handler){
        this.context    =   context ;
        this.handler    =   handler ;
        // In offline mode there is no network check and no toast.
        String  strLoginMode  =  ReadStoreManager.getInstance(context).getLoginMode();
        if (!strLoginMode.equals("offline")){
            isConnect   =   checkNetworkStatus() ;
        }
    }

    /**
     * Shows the given view instead of a dialog, and checks the network whatever the login mode.
     */
    public WebServiceConnect(Context context, Handler handler,View ProgressView){
        this.context    =   context ;
        this.handler    =   handler ;
        this.ProgressView    =   ProgressView ;
        isShowProgress      =   false ;
        isConnect           =   checkNetworkStatus() ;
    }

    public WebServiceConnect(Context context, Handler handler,boolean isShowProgress){
        this.context    =   context ;
        this.handler    =   handler ;
        this.isShowProgress    =   isShowProgress ;

        String  strLoginMode  =  ReadStoreManager.getInstance(context).getLoginMode();
        if (!strLoginMode.equals("offline")){
            isConnect   =   checkNetworkStatus() ;
        }
    }

    public WebServiceConnect(Context context,Handler handler,boolean isShowProgress,String PrgressDesc){
        this.context    =   context ;
        this.handler    =   handler ;
        this.isShowProgress    =   isShowProgress ;
        this.PrgressDesc    =   PrgressDesc ;

        String  strLoginMode  =  ReadStoreManager.getInstance(context).getLoginMode();
        if (!strLoginMode.equals("offline")){
            isConnect   =   checkNetworkStatus() ;
        }
    }

    @Override
    protected void onPostExecute(Message message) {
        super.onPostExecute(message);

        if (pdProgress != null){
            pdProgress.dismiss();
        }

        if (handler != null){
            // dispatchMessage runs the handler at once on this UI thread instead of queuing the
            // message.
            handler.dispatchMessage(message);
        }
    }

    /**
     * 檢查網路是否連線
     * @return
     */
    private boolean checkNetworkStatus(){

        // The same toast appears when there is no active network and when there is one that is not
        // connected.
        ConnectivityManager ConnectionManager   =   (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo         netInfo             =   ConnectionManager.getActiveNetworkInfo() ;

        if (netInfo == null) {
            Toast.makeText(context, R.string.network_service_hint , Toast.LENGTH_LONG).show() ;
            return false;
        }else if (netInfo.isConnected()){
            return true ;
        }else{
            Toast.makeText(context, R.string.network_service_hint , Toast.LENGTH_LONG).show() ;
            return false ;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        try{
            // The dialog is created at most once per task and only when a context exists.
            if (pdProgress == null && isShowProgress ==  true && context != null){
                pdProgress  =   ProgressDialog.show(context, context.getString(R.string.process_dialog_title) , PrgressDesc);
            }

            if (ProgressView != null){
                ProgressView.setVisibility(View.VISIBLE);
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
    }

    @Override
    protected Message doInBackground(WebServiceDO.WebServiceFuncDO... wsDO) {

        Message message =   new Message() ;
        String  strData =   null ;

        try{
            if (isConnect){

                // Only the first argument is used. Calling with none throws, which ends up as
                // ERROR_Parser.
                HttpPost        httppost            =   new HttpPost(wsDO[0].WebServiceUrl);
                HttpResponse    httpresponse        =   null ;
                HttpEntity      entity              =   null ;

                if (wsDO[0].lstParams != null){
                    httppost.setEntity(new UrlEncodedFormEntity(wsDO[0].lstParams,HTTP.UTF_8)); // for Post Mode
                }

                HttpParams httpparams =   new BasicHttpParams();
                // 30-second connect and read timeouts apply only to the DefaultHttpClient path.
                HttpConnectionParams.setConnectionTimeout(httpparams, 30000);
                HttpConnectionParams.setSoTimeout(httpparams, 30000);

                // With method 0 the body comes from HttpWebRequest alone; otherwise this post is
                // sent and its response read as UTF-8.
                if (wsDO[0].WebServiceMethod != 0){
                    httpresponse =   new DefaultHttpClient(httpparams).execute(httppost);
                    entity      =   httpresponse.getEntity();
                }

                if (wsDO[0].WebServiceMethod == 0){
                    HttpWebRequest  httpRequest =   new HttpWebRequest(wsDO[0].WebServiceUrl,wsDO[0].lstParams) ;
                    strData     =   httpRequest.getResponse() ;
                }else{
                    strData     =   EntityUtils.toString(entity,HTTP.UTF_8);
                }

                // A null body means ERROR_HTTP. Otherwise what is success, and parser_None, having
                // no case, leaves obj null.
                if (strData == null){
                    message.what    =   ERROR_HTTP ;
                }else {
                    //連線取得結果成功後,開始做解析
                    message.what    =   SUCCESS_GET_HTTP_DATA ;
                    switch (wsDO[0].ParserType){
                        case parser_Member_Login :
                            message.obj  =   new WebserviceParser().parserMemberLogin(strData);
                            break ;
                        case parser_Car_List :
                            message.obj = new WebserviceParser().parserCarList(strData) ;
                            break ;
                        case parser_Car_Setting :
                            message.obj = new WebserviceParser().parserBase(strData) ;
                            break ;
                        case parser_Upload_Image :
                            message.obj = new WebserviceParser().parserBase(strData) ;
                            break ;
                        case parser_Member_Reset_Password :
                            message.obj = new WebserviceParser().parserBase(strData) ;
                            break ;
                        case parser_Member_Register :
                            message.obj = new WebserviceParser().parserSubmit(strData) ;
                            break ;
                        case parser_All_Car_Setting :
                            message.obj = new WebserviceParser().parserBase(strData) ;
                            break ;
                    }
                }
            }else{

                //沒網路時回傳空的車輛列表
                strData = "{'ResponseCode':200,'Message':'OK','ResponseData':{'CarList':[],'DataVersion':0}}" ;

                // Offline, only car-list requests get a parsed empty list in obj. what stays
                // ERROR_HTTP, so callers can tell there was no connection and still use the list.
                switch (wsDO[0].ParserType) {
                    case parser_Car_List:
                        message.obj = new WebserviceParser().parserCarList(strData);
                        break;
                }
                message.what = ERROR_HTTP ;
            }
        }catch (Exception exception){
            // Any exception, including timeouts and parse errors, replaces the message and drops
            // any obj. The result is ERROR_Parser, not ERROR_HTTP.
            message =   new Message() ;
            message.what    =   ERROR_Parser ;
        }
        return message ;
    }
}

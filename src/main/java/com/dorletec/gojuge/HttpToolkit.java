/*
 * Static helpers for blocking HTTP calls over HttpURLConnection: a form POST returning the body
 * text, a GET returning the body as one string, a GET returning raw bytes, and a read of a
 * redirect's Location header. buildQuery builds the form bodies that post sends. Each network call
 * runs on the calling thread, and its exceptions are printed and turned into a default return
 * value rather than thrown.
 */
package com.dorletec.gojuge;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** HTTP工具包*/
public class HttpToolkit {
    private static final String TAG = "HttpToolkit";
    private static final int TIMEOUT_MILLISEC = 30000;
    private String m_strURL;
    private String m_strResponse;
    private byte[] buffer = new byte[1024 * 5];

    /** 含参构建*/
    public HttpToolkit(String strURL) {
        // The stored URL is only used by the no-argument DownLoadBytes.
        m_strURL = strURL;
    }
    public static String post(String urlPath, String postContent)
    {
        try
        {
            System.out.println("postparam="+postContent);
            System.out.println("url="+urlPath);
            URL url = new URL(urlPath);
            // Output is enabled before connect so the body can be written; the form content type
            // matches the key=value pairs buildQuery produces.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // 设置允许输出
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            // 设置表单内容类型
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.connect();
            DataOutputStream os=new DataOutputStream(conn.getOutputStream());
            // writeBytes keeps only the low eight bits of each char, so postContent must already
            // be ASCII, as URL-encoded form data is.
            os.writeBytes(postContent);
            os.flush();
            os.close();

            // result
            if (HttpURLConnection.HTTP_OK == conn.getResponseCode())
            {
                // Each line gets a newline appended again, so the result ends with one; any status
                // other than 200 falls through to the empty string.
                StringBuffer sb = new StringBuffer();
                String readLine;
                try (BufferedReader responseReader = new BufferedReader( new InputStreamReader(conn.getInputStream(), "UTF-8")))
                {
                    while ((readLine = responseReader.readLine()) != null)
                    {
                        sb.append(readLine).append("\n");
                    }
                    return sb.toString();
                }
            }
        } catch (Exception e)
        {
            System.out.println("error="+e.toString());
            e.printStackTrace();
        }

        return "";
    }
    public static String buildQuery(Map<String, Object> params) {
        StringBuffer content = new StringBuffer();
        // 根据bodys生成body字符串
        if (params != null && !params.isEmpty()) {
            boolean first = true;
            for (String key : params.keySet()) {
                // Each value is cast to String, so a non-String value throws ClassCastException;
                // keys and values are joined unencoded. Example: {a=1, b=2} gives a=1&b=2, in the
                // map's iteration order. A null or empty map gives the empty string.
                String value = (String)params.get(key);
                if (first) {
                    content.append(key).append("=").append(value);
                    first = false;
                } else {
                    content.append("&").append(key).append("=").append(value);
                }
            }
        }
        return content.toString();
    }
    //通过http返回字符串
    public static String getResult(String url) {
        // Lines are joined with no separator and decoded with the platform default charset; on an
        // exception, whatever was read so far is returned.
        String result = "";
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStreamReader in = new InputStreamReader(connection.getInputStream())) {
                BufferedReader bufferedReader = new BufferedReader(in);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    result += line;
                }
            }
            connection.disconnect();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }
    /** HTTP请求*/
    public byte[] DownLoadBytes() {
        // Requires the URL given to the constructor.
        return DownLoadBytes(m_strURL);
    }
    private static String getUrl(String url) {
        String header = "";
        try {
            /** 利用url构建一个URL对象*/
            HttpURLConnection connection = (HttpURLConnection)
                    (new URL(url)).openConnection();

            // Redirects are not followed, so the Location header of a 3xx response can be read;
            // getHeaderField gives null when there is none, and an exception leaves the empty
            // string.
            connection.setInstanceFollowRedirects(false);
            connection.connect();
            header = connection.getHeaderField("Location");
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return header;
    }
    /** HTTP请求*/
    public static byte[] DownLoadBytes(String url) {
        try {
            /** 利用url构建一个URL对象*/
            HttpURLConnection connection = (HttpURLConnection)
                    (new URL(url)).openConnection();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The stream is read in 4096-byte chunks until read returns -1, which collects the
            // whole body in memory.
            try (InputStream is = connection.getInputStream()) {
                byte[] chunk = new byte[4096];
                int n;
                // 读取完整响应内容
                while ((n = is.read(chunk)) != -1) {
                    out.write(chunk, 0, n);
                }
            }
            byte[] bytes = out.toByteArray();
            connection.disconnect();
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null signals any failure, including statuses of 400 and above, for which getInputStream
        // throws.
        return null;
    }

    public static final int SERVER_SUCCESS = HttpURLConnection.HTTP_OK;//200
    public static final int SERVER_SUCCESS_NOT_CONTENT = HttpURLConnection.HTTP_NO_CONTENT;//204
    public static final int SERVER_SID_OUT_OF_DATE = HttpURLConnection.HTTP_UNAUTHORIZED;//401
}

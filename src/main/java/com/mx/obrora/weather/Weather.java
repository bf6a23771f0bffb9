/*
 * Fetches a weather feed as text lines and splits chosen comma-separated lines into holder
 * objects. getWeatherInfoByCityId appends the city number to a configured base URL and returns
 * every response line. getTodayWeatherInfo parses the line at index 1, and getWeatherInfoByDay
 * parses the line at a caller-given index, each walking the commas one field at a time.
 * GetWeatherIcon downloads and decodes an image from a full URL string. A city ID is stored and
 * read back under the preference key weather_city_id, and StringIsNumber checks whether a
 * candidate ID parses as an int.
 */
package com.mx.obrora.weather;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mx.garralia.BrowserSettings;
import com.mx.garralia.MxBrowserProperties;
import com.mx.calsato.MxHttpClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Weather {
    /**
     * Holder that getTodayWeatherInfo fills in field order; only WeatherID and CityName are
     * public, so the other fields can be reached only inside this package.
     */
    public static class WeatherInfo {
        String  Date;
        String  NongLi;
        String  UpdateTime; 
        String  DayOfWeek; 
        String  Temperature;
        String  TemperatureFell; 
        String  WeatherDescription; 
        public
        String  WeatherID;
        String  WindLevel;  
        String  WindDirection;
        String  UVIndex; 
        String  Humidity; 
        String  CityID; 
        String  FocastHourOfDay;   
        public
        String  CityName;
        String  ChuanYiZhiShu; 
        String  ShuShiDuZhiShu; 
        String  XiCheZhiShu; 
    }

    /**
     * Holder that getWeatherInfoByDay fills; only the two temperatures and WeatherDescriptionTotal
     * are public.
     */
    public static class WeatherInfoDetail {
        String Date; 
        String Day;    
        public
        String TemperatureTo;     
        public
        String TemperatureFrom;    
        String WeatherDescriptionTo; 
        String WeatherDescriptionFrom; 
        public
        String WeatherDescriptionTotal; 
        String WeatherIDTo; 
        String WeatherIDFrom; 
        String WindSpeedTo;  
        String WindSpeedFrom; 
        String WindDirectionTo; 
        String WindDirectionFrom; 
    }

    public Weather(){
    }

    /**
     * The URL is built by plain string concatenation, so the configured base must already end
     * where the ID belongs; for example, a base B and ID 101 give B101.
     */
    public List<String> getWeatherInfoByCityId(int cityID) {
        ArrayList<String> result = new ArrayList<String>();

        String strUrl = MxBrowserProperties.getInstance().getWeatherPartnerUrl();
        strUrl = strUrl + cityID;

        try {
            URL url = null;
            url = new URL(strUrl);
            if(url != null) {
                MxHttpClient httpClient = new MxHttpClient();
                HttpURLConnection urlConn = httpClient.getMxURLConnection(url);
                // The reader decodes with the platform default charset, because InputStreamReader
                // is given none.
                InputStreamReader in = new InputStreamReader(urlConn.getInputStream());
                try {
                    BufferedReader buffer = new BufferedReader(in);
                    String inputLine = null;
                    // Each line becomes one list entry without its line terminator; the parse
                    // methods later pick lines by index.
                    while (((inputLine = buffer.readLine()) != null))
                    {
                        result.add(inputLine);
                    }
                } finally {
                    // Closing and disconnecting in finally also runs when a read fails partway
                    // through.
                    in.close();
                    urlConn.disconnect();
                }
            }
        } catch (Exception e) {
            // Any failure is only printed, and the caller gets the lines read before it, which may
            // be none.
            e.printStackTrace();
        }

        return result;
    }

    //获取天气图片
    public Bitmap GetWeatherIcon(String weatherid) {
        URL _URL = null;
        Bitmap bm = null;
        try {
            // The argument is a complete URL, not an ID. If it is malformed, _URL stays null and
            // opening it below throws; the second catch absorbs that too, so null is returned.
            _URL = new URL(weatherid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            HttpURLConnection conn = (HttpURLConnection)_URL
                .openConnection();
            conn.setDoInput(true);
            InputStream is = conn.getInputStream();
            try {
                // decodeStream yields null when the bytes are not a decodable image, and that null
                // is returned as is.
                bm = BitmapFactory.decodeStream(is);
            } finally {
                is.close();
                conn.disconnect();
            }
        }

        catch (Exception e) {
            e.printStackTrace();
        }

        return bm;
    }

    /**
     * Takes the line at index iDay, so an index past the end of the list throws
     * IndexOutOfBoundsException. Fields are cut in order between successive commas: fields 0 to 14
     * each need a following comma, and the text after the last comma in the line becomes
     * WeatherDescriptionTotal. With fewer than 15 commas, indexOf returns -1 and substring throws
     * StringIndexOutOfBoundsException, which is not caught.
     */
    public WeatherInfoDetail getWeatherInfoByDay(int iDay, List<String> strArray) {
        WeatherInfoDetail ret = new WeatherInfoDetail();

        String strTemp = strArray.get(iDay);

        int iLocOld = strTemp.indexOf(',');
        int iLocNew = iLocOld;
        ret.Date = strTemp.substring(0, iLocOld);

        // Each search starts just after the previous comma. For example, in "D,Mon,30,..." the
        // first comma is at 1 and the next at 5, so Day is substring(2, 5) = "Mon".
        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        ret.Day = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        ret.TemperatureTo = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        ret.TemperatureFrom = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        ret.WeatherDescriptionFrom = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        ret.WeatherIDFrom = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        ret.WindSpeedFrom = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        String WindLevelFrom = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        ret.WindDirectionFrom = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        String NongLi2 = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        ret.WeatherDescriptionTo = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        ret.WeatherIDTo = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        ret.WindSpeedTo = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        String WindLevelTo = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        ret.WindDirectionTo = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        // Jumps to the last comma instead of the next one, so any fields between WindDirectionTo
        // and the final field are skipped.
        iLocOld = strTemp.lastIndexOf(',');
        ret.WeatherDescriptionTotal = strTemp.substring(iLocOld + 1, strTemp.length());

        return ret; 
    }

    /**
     * Uses the line at index 1, so the list needs at least two lines. Fields 0 to 16 each end at a
     * comma, so the line needs at least 17 commas; XiCheZhiShu takes everything after the 17th
     * comma, including any further commas.
     */
    public WeatherInfo getTodayWeatherInfo(List<String> strArray) {
        WeatherInfo ret = new WeatherInfo();
        String strTemp = strArray.get(1);

        int iLocOld = strTemp.indexOf(',');
        int iLocNew = iLocOld;
        ret.Date = strTemp.substring(0, iLocOld);

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        ret.NongLi =  strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        ret.UpdateTime = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        ret.DayOfWeek = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        ret.Temperature = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        ret.TemperatureFell = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        ret.WeatherDescription = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        ret.WeatherID = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        ret.WindLevel = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        ret.WindDirection = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        ret.UVIndex = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        ret.Humidity = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        ret.CityID = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        ret.FocastHourOfDay = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        ret.CityName = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        ret.ChuanYiZhiShu = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        iLocNew = strTemp.indexOf(',', iLocOld + 1);
        ret.ShuShiDuZhiShu = strTemp.substring(iLocOld + 1, iLocNew);
        iLocOld = iLocNew;

        ret.XiCheZhiShu = strTemp.substring(iLocOld + 1, strTemp.length());

        return ret; 
    }

    //保存城市ID
    public String saveCityId(String cityId){
        // Stores the ID under the same key GetCityId reads; the string "true" is returned whatever
        // the store does.
        BrowserSettings.getInstance().setPreferenceValues(
                "weather_city_id" , cityId);
        return "true";
    }

    //判断CityId是数字
    public boolean StringIsNumber(String _str) {
        boolean bret = false;
        try
        {
            // Accepts an optional leading sign. Values outside int range, empty strings and null
            // all throw and give false.
            Integer.parseInt(_str);
            bret = true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return bret;
    }

    //获取cityID
    public String GetCityId() {
        // Returns an empty string when no ID has been saved.
        String szCityId = BrowserSettings.getInstance().getPreferenceValues(
                "weather_city_id" , "");
        return szCityId;
    }
}

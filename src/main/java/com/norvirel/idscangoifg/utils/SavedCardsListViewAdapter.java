/*
 * Fills a list of saved identity cards and opens a detail screen when one is tapped. getCount and
 * getItem read the list handed to the constructor. getView inflates a row showing one image and
 * five text lines chosen by the card's numeric type. Its click handler reloads that card from
 * AppDatabaseHelper, rebuilds a card object from the stored fields and passes it, inside a
 * ResultFragment, to Config.rootActivity.transitToFragment. In both the row text and the rebuilt
 * object, type 0 is treated as a driver's license, type 2 as a passport and any other value as a
 * medical card.
 */
package com.norvirel.idscangoifg.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrilin.mobilesdk.DriversLicenseCard;
import com.norrilin.mobilesdk.FacialData;
import com.norrilin.mobilesdk.MedicalCard;
import com.norrilin.mobilesdk.PassportCard;
import com.norvirel.idscangoifg.AppActivity;
import com.norvirel.idscangoifg.R;
import com.norvirel.idscangoifg.database.AppDatabaseHelper;
import com.norvirel.idscangoifg.database.DatabaseCardItem;
import com.norvirel.idscangoifg.fragments.ResultFragment;
import com.norvirel.idscangoifg.fragments.SavedCardFragment;

import java.util.ArrayList;

public class SavedCardsListViewAdapter extends BaseAdapter {
    Context context;
    /**
     * Static, so every adapter instance shares one inflater, and each new adapter replaces it with
     * one from its own context.
     */
    private static LayoutInflater inflater;
    /**
     * The constructor stores the caller's list itself rather than a copy, so later changes the
     * caller makes are seen by getCount, getItem and getView.
     */
    ArrayList<DatabaseCardItem> cards = null;
    private SavedCardFragment savedCardFragment = null;

    /**
     * Gathers the six views of one row; getView makes a new holder for every row it builds.
     */
    public class SavedCardHolder {
        TextView field1;
        TextView field2;
        TextView field3;
        TextView field4;
        TextView field5;
        ImageView image;
    }

    public SavedCardsListViewAdapter(AppActivity activity, ArrayList<DatabaseCardItem> arrayCards, SavedCardFragment savedCardFragment) {
        context = activity;
        this.cards = arrayCards;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list is reported as zero rows.
        if(cards != null) {
            return cards.size();
        } else {
            return 0;
        }
    }

    @Override
    public DatabaseCardItem getItem(int i) {
        // An index at or past the end returns null instead of throwing; a negative index still
        // reaches cards.get and throws.
        if(cards != null) {
            if(i < cards.size()) {
                return cards.get(i);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View v, ViewGroup viewGroup) {

        // The index must be below getCount, because card is dereferenced below without a null
        // check.
        final DatabaseCardItem card = getItem(i);

        SavedCardHolder savedCardHolder;
        savedCardHolder = new SavedCardHolder();
        View itemView = inflater.inflate(R.layout.saved_card_item, null);
        savedCardHolder.image = itemView.findViewById(R.id.savedCardImage);
        savedCardHolder.field1 = itemView.findViewById(R.id.savedCardField1);
        savedCardHolder.field2 = itemView.findViewById(R.id.savedCardField2);
        savedCardHolder.field3 = itemView.findViewById(R.id.savedCardField3);
        savedCardHolder.field4 = itemView.findViewById(R.id.savedCardField4);
        savedCardHolder.field5 = itemView.findViewById(R.id.savedCardField5);


        // CARD_TYPE is a string that is parsed on every comparison, so non-numeric text throws
        // NumberFormatException; types 0 and 2 show the face image, and all other types show the
        // front image.
        if(Integer.valueOf(card.getCARD_TYPE()) == 0 || Integer.valueOf(card.getCARD_TYPE()) == 2) {
            savedCardHolder.image.setImageBitmap(card.getFACE_IMAGE());
        } else {
            savedCardHolder.image.setImageBitmap(card.getFRONT_IMAGE());
        }

        // For example, a type 0 card with license D123 shows "License# D123", a passport number is
        // shown without a prefix, and every other type shows copay, web address and plan type;
        // line five is "Date " plus the saved date in every case.
        if(Integer.valueOf(card.getCARD_TYPE()) == 0)
        {
            savedCardHolder.field1.setText(card.getNAME());
            savedCardHolder.field2.setText("License# " + card.getLICENSE_NUMBER());
            savedCardHolder.field3.setText(card.getCOUNTRY());
            savedCardHolder.field4.setText("DOB " + card.getDATE_OF_BIRTH());
            savedCardHolder.field5.setText("Date " + card.getDATE_SAVED());
        } else if(Integer.valueOf(card.getCARD_TYPE()) == 2) {
            savedCardHolder.field1.setText(card.getNAME());
            savedCardHolder.field2.setText(card.getPASSPORT_NO());
            savedCardHolder.field3.setText(card.getCOUNTRY());
            savedCardHolder.field4.setText("DOB " + card.getDATE_OF_BIRTH());
            savedCardHolder.field5.setText("Date " + card.getDATE_SAVED());
        } else {
            savedCardHolder.field1.setText(card.getNAME());
            savedCardHolder.field2.setText("Copay " + card.getCOPAY_OV());
            savedCardHolder.field3.setText(card.getWEB_ADDRESS());
            savedCardHolder.field4.setText("Plan Type " + card.getPLAN_TYPE());
            savedCardHolder.field5.setText("Date " + card.getDATE_SAVED());
        }

        itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AppDatabaseHelper databaseHelper = new AppDatabaseHelper();
                // The handler builds from the record that getCard returns for this row's ROW_ID,
                // not from the row's own item, and it branches on that record's type.
                DatabaseCardItem item = databaseHelper.getCard(card.getROW_ID());
                // The rebuilt card is shown on the result screen.
                ResultFragment result = new ResultFragment();

                if (Integer.parseInt(item.getCARD_TYPE()) == 0) {
                    DriversLicenseCard instance = new DriversLicenseCard();
                    result.setCardType(0);
                    result.setCapturedData(instance);

                    //LOAD BITMAPS
                    instance.setReformatImage(item.getFRONT_IMAGE());
                    instance.setReformatImageTwo(item.getBACK_IMAGE());
                    instance.setFaceImage(item.getFACE_IMAGE());
                    instance.setSignImage(item.getSIGN_IMAGE());

                    //LOAD NAMES
                    String name = item.getNAME();
                    if(name != null) {
                        // Splitting on single spaces: "Ann" sets only the first name, "Ann Lee"
                        // sets first and last, "Ann Marie Lee Smith" uses the first three words
                        // and drops the rest, and an empty name gives one empty word that becomes
                        // the first name.
                        String[] nameArray = name.split(" ");
                        String nameFirst = "", nameMiddle = "", nameLast = "";

                        if (nameArray.length >= 1)
                            instance.setNameFirst(nameArray[0]);
                        if (nameArray.length == 2)
                            instance.setNameLast(nameArray[1]);
                        if (nameArray.length >= 3) {
                            nameFirst = nameArray[0];
                            nameMiddle = nameArray[1];
                            nameLast = nameArray[2];
                            instance.setNameFirst(nameFirst);
                            instance.setNameMiddle(nameMiddle);
                            instance.setNameLast(nameLast);
                        }
                    }

                    //Load AUTH RESULT
                    instance.setAuthenticationResult(item.getAUTH_RESULT());

                    ArrayList<String> list = new ArrayList<>();
                    // The stored summary is a single string, so it is wrapped in a one-element
                    // list for the setter.
                    list.add(item.getDOC_SUMMARY());

                    //LOAD AUTHENTICATION RESULTS
                    instance.setAuthenticationResultSummaryList(list);

                    //LOAD LOCATION MATCH
                    if(Boolean.valueOf(item.getLOCATION_MATCH()) == true) {
                        instance.idLocationCountryTestResult = 1;
                    } else {
                        instance.idLocationCountryTestResult = 0;
                    }

                    //LOAD FACIAL DATA
                    if(item.getFACIAL_SCORE() != null) {
                        // Facial data is attached only when a score is stored; liveliness is
                        // converted with Boolean.valueOf and the score with String.valueOf.
                        FacialData data = new FacialData();
                        data.faceLivelinessDetection = Boolean.valueOf(item.getFACIAL_LIVELINESS());
                        data.facialMatchConfidenceRating = String.valueOf(item.getFACIAL_SCORE());
                        result.setCapturedFacialData(data);
                    }

                    //LARGE ONLY
                    instance.setLicense(item.getLICENSE_NUMBER()); // LICENSE
                    instance.setAddress(item.getFULL_ADDRESS()); // ADDRESS

                    // SMALL DETAILS
                    instance.setCountryShort(item.getCOUNTRY());
                    instance.setDateOfBirth4(item.getDATE_OF_BIRTH());
                    instance.setExpirationDate4(item.getEXPIRATION_DATE());
                    instance.setIssueDate4(item.getISSUE_DATE());
                }

                else if(Integer.parseInt(item.getCARD_TYPE()) == 2) {
                    // Rebuilt like the license, but with no back image, with the country set
                    // through setCountryLong, and with sex and passport number in place of license
                    // number and address.
                    PassportCard instance = new PassportCard();
                    result.setCardType(2);
                    result.setCapturedData(instance);

                    //LOAD BITMAPS
                    instance.setReformattedImage(item.getFRONT_IMAGE());
                    instance.setFaceImage(item.getFACE_IMAGE());
                    instance.setSignImage(item.getSIGN_IMAGE());

                    //LOAD NAMES
                    String name = item.getNAME();
                    if(name != null) {
                        // Same name rule as the license branch: one word sets first, two set first
                        // and last, three or more set first, middle and last.
                        String[] nameArray = name.split(" ");
                        String nameFirst = "", nameMiddle = "", nameLast = "";

                        if (nameArray.length >= 1)
                            instance.setNameFirst(nameArray[0]);
                        if (nameArray.length == 2)
                            instance.setNameLast(nameArray[1]);
                        if (nameArray.length >= 3) {
                            nameFirst = nameArray[0];
                            nameMiddle = nameArray[1];
                            nameLast = nameArray[2];
                            instance.setNameFirst(nameFirst);
                            instance.setNameMiddle(nameMiddle);
                            instance.setNameLast(nameLast);
                        }
                    }

                    //Load AUTH RESULT
                    instance.setAuthenticationResult(item.getAUTH_RESULT());

                    ArrayList<String> list = new ArrayList<>();
                    list.add(item.getDOC_SUMMARY());

                    //LOAD AUTHENTICATION RESULTS
                    instance.setAuthenticationResultSummaryList(list);

                    //LOAD LOCATION MATCH
                    if(Boolean.valueOf(item.getLOCATION_MATCH()) == true) {
                        instance.idLocationCountryTestResult = 1;
                    } else {
                        instance.idLocationCountryTestResult = 0;
                    }

                    //LOAD FACIAL DATA
                    if(item.getFACIAL_SCORE() != null) {
                        FacialData data = new FacialData();
                        data.faceLivelinessDetection = Boolean.valueOf(item.getFACIAL_LIVELINESS());
                        data.facialMatchConfidenceRating = String.valueOf(item.getFACIAL_SCORE());
                        result.setCapturedFacialData(data);
                    }

                    //LARGE ONLY
                    instance.setPassportNumber(item.getPASSPORT_NO()); // PASSPORT NUMBER

                    // SMALL DETAILS
                    instance.setSex(item.getSEX());
                    instance.setCountryLong(item.getCOUNTRY());
                    instance.setDateOfBirth4(item.getDATE_OF_BIRTH());
                    instance.setIssueDate4(item.getISSUE_DATE());
                    instance.setExpirationDate4(item.getEXPIRATION_DATE());
                }
                else {
                    // Every type code other than 0 and 2 ends up here and is reported to
                    // ResultFragment as card type 1; no face image, authentication summary,
                    // location or facial data is loaded.
                    MedicalCard instance = new MedicalCard();
                    result.setCardType(1);
                    result.setCapturedData(instance);

                    //LOAD BITMAPS
                    instance.setReformattedImage(item.getFRONT_IMAGE());
                    instance.setReformattedImageTwo(item.getBACK_IMAGE());

                    //LOAD NAME
                    String name = item.getNAME();
                    if(name != null) {
                        // The name is split the same way as in the other branches, using the
                        // medical card's setter names.
                        String[] nameArray = name.split(" ");
                        String nameFirst = "", nameMiddle = "", nameLast = "";

                        if (nameArray.length >= 1)
                            instance.setFirstName(nameArray[0]);
                        if (nameArray.length == 2)
                            instance.setLastName(nameArray[1]);
                        if (nameArray.length >= 3) {
                            nameFirst = nameArray[0];
                            nameMiddle = nameArray[1];
                            nameLast = nameArray[2];
                            instance.setFirstName(nameFirst);
                            instance.setMiddlename(nameMiddle);
                            instance.setLastName(nameLast);
                        }
                    }

                    // MEDICAL DATA
                    instance.setMemberId(item.getMEMBER_ID()); // member id
                    instance.setGroupNumber(item.getGROUP_NUMBER()); // group number

                    // SMALL DETAILS
                    instance.setPlanProvider(item.getPLAN_PROVIDER());
                    instance.setPlanType(item.getPLAN_TYPE());
                    instance.setCopayOv(item.getCOPAY_OV());
                    instance.setCopaySp(item.getCOPAY_SP());
                    instance.setFullAddress(item.getFULL_ADDRESS());
                    instance.setWebAddress(item.getWEB_ADDRESS());
                    instance.setPhoneNumber(item.getPHONE_NUMBER());
                    instance.setEmployer(item.getEMPLOYER());
                    instance.setIssuerNumber(item.getISSUER_NUMBER());
                    instance.setRxBin(item.getRXBIN());
                    instance.setFullAddress(item.getFULL_ADDRESS());
                }
                // The fragment is handed over after all fields are set, so the result screen opens
                // with the rebuilt card and any facial data attached.
                Config.rootActivity.transitToFragment(result);
            }
        });
        return itemView;
    }
}

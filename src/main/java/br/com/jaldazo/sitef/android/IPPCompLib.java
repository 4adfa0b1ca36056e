/*
 * Several operations are split in two: a Start call takes the input, and the call of the same name
 * without Start returns the output through StringBuffer arguments. The two must be made in that
 * order. PP_Abort takes no arguments and returns only a status.
 */
package br.com.jaldazo.sitef.android;

/**
 * PPComp command set over a device library. Each call returns 0 on success or the status code;
 * output goes into the StringBuffer arguments.
 */
interface IPPCompLib {
    int PP_Open();
    int PP_Close(String params);
    int PP_Abort();
    int PP_GetInfo(String infoType, StringBuffer output);
    int PP_Display(String message);
    int PP_DisplayEx(String message);
    int PP_StartGetKey();
    int PP_GetKey();
    int PP_StartGetPIN(String params);
    int PP_GetPIN(StringBuffer output, StringBuffer sbNotifyMsg);
    int PP_StartCheckEvent(String params);
    int PP_CheckEvent(StringBuffer output);
    int PP_StartRemoveCard(String message);
    int PP_RemoveCard(StringBuffer sbNotifyMsg);
    int PP_StartGetCard(String nextMsg);
    /**
     * Here nextMsg is an output buffer, unlike the plain String that PP_StartGetCard takes.
     */
    int PP_GetCard(StringBuffer output, StringBuffer nextMsg);
    int PP_ResumeGetCard();
    int PP_StartGoOnChip(String msg0, String msg1, String msg2);
    int PP_GoOnChip(StringBuffer output, StringBuffer nextMsg);
    int PP_FinishChip(String paramIn, String paramInOut, StringBuffer output);
    int PP_ChangeParameter(String params);
    int PP_EncryptBuffer(String params, StringBuffer output);
    int PP_DefineWKPAN(String params, StringBuffer output);
    int PP_TableLoadInit(String params);
    int PP_TableLoadRec(String params);
    int PP_TableLoadEnd();
    int PP_GetTimeStamp(String params, StringBuffer output);
    int PP_GetDUKPT(String params, StringBuffer output);
    int PP_StartGenericCmd(String params);
    int PP_GenericCmd(StringBuffer output, StringBuffer nextMsg);
    int PP_StartChipDirect(String nextMsg);
    int PP_ChipDirect(StringBuffer output);
}

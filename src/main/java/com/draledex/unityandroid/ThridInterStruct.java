package com.draledex.unityandroid;

import com.google.gson.annotations.Expose;

/*
Command  , SubCommand  , Conent
主命令     子命令         传递值
Command 1     - 拷贝数据                 供unity
SubCommand 1  - 拷贝                    供unity
Conent        - 拷贝字符串                供unity

Command 2     - 更新下载                 供unity
Conent        - SD卡路径 + "|" + URL字符串   供unity

Command 3   - 供android端notification
SubCommand 1 -  开启通知
SubCommand 2 - 关闭通知
Conent   为空

 */
public class ThridInterStruct {

    @Expose
    private int Command;

    @Expose
    private int SubCommand;

    @Expose
    private String Conent;


    @Expose
    private long HandleID;



    public ThridInterStruct(int c, int sc, String ct,long ID){
        Command  = c;
        SubCommand = sc;
        Conent  = ct;
        HandleID = ID;
    }

    public int getCommand()
    {
        return Command;
    }

    public int getSubCommand()
    {
        return SubCommand;
    }

    public  String getConent(){
        return Conent;
    }

    @Override
    public String toString() {
        return "ThridInterStruct{" +
                "Command='" + Command + '\'' +
                ", SubCommand='" + SubCommand + '\'' +
                ", Conent=" + Conent +
                ", HandleID=" + HandleID+
                '}';
    }

    public long HandleID() {
        return HandleID;
    }
}

// Stand-in for the UUID client's listener: 1 and the uuid on success, 2 under maintenance, else an
// error code.
package jp.sega.rd1;

public interface OnCreateUUIDListener {
	void onCreateUUID(int ret_code, String uuid);
}

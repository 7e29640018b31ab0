/*
 * Null-tolerant string helpers: equality, prefix and suffix tests against one or many candidates,
 * ASCII case folding, character class tests, and index-based searching and blank skipping over a
 * CharSequence.
 */
package com.symeren.rel4dmt_ide;

class StrUtil
{
  /**
   * Returns the index of the first entry equal to Str, or -1 if none matches; a null Str matches a
   * null entry.
   */
  public static int StringIndexOf(boolean IgnoreCase,String Str,String... StringArray)
  { if(IgnoreCase)
    { for(int i=0;i<StringArray.length;i++)
        if(EqualsIgnoreCase(Str,StringArray[i]))
          return i;
    }
    else
    { for(int i=0;i<StringArray.length;i++)
        if(Equals(Str,StringArray[i]))
          return i;
    }
    return -1;
  }

  public static int StringIndexOf(String Str,String... StringArray)
  { return StringIndexOf(false,Str,StringArray);
  }

  public static boolean EqualsToAny(String Str,String... Strs)
  { for(int i=0;i<Strs.length;i++)
      if(Equals(Str,Strs[i]))
        return true;
    return false;
  }

  public static boolean EqualsToAnyIgnoreCase(String Str,String... Strs)
  { for(int i=0;i<Strs.length;i++)
      if(Equals(Str,Strs[i],true))
        return true;
    return false;
  }

  /** Null-safe case-sensitive equals.
   * @param s1 The first string
   * @param s2 The second string
   * @return True if both strings are equal or both are null.
   */
  public static boolean Equals(String s1,String s2)
  { return s1==null?s2==null:s1.equals(s2);
  }

  public static boolean Equals(String s1, String s2,boolean IgnoreCase)
  { return s1==null?s2==null:(IgnoreCase?s1.equalsIgnoreCase(s2):s1.equals(s2));
  }

  public static boolean EqualsIgnoreCase(String s1,String s2)
  { return Equals(s1,s2,true);
  }

  public static boolean StartsWith(String Str,String Word)
  { return Str!=null&&Str.startsWith(Word);
  }

  /**
   * Compares character by character and folds case by setting bit 0x20, so 'A' (0x41) matches 'a'
   * (0x61). A mismatch is accepted only when both characters fold to the same letter a-z, so '@'
   * (0x40) and '`' (0x60) fold to equal values but still fail. A null Str or Word gives false.
   */
  public static boolean StartsWithIgnoreCase(String Str,String Word)
  { if(Str!=null&&Word!=null)
    { int s1len=Str.length();
      int s2len=Word.length();
      if(s1len<s2len)
        return false;
      for(int i=0;i<s2len;i++)
      { char ch1=Str.charAt(i);
        char ch2=Word.charAt(i);
        if(ch1!=ch2)
        { ch1|=0x20;
          ch2|=0x20;
          if(ch1!=ch2||ch1<'a'||ch1>'z')
            return false;
        }
      }
      return true;
    }
    return false;
  }

  public static boolean StartsWith(String Str, String Word, boolean IgnoreCase)
  { return IgnoreCase?StartsWithIgnoreCase(Str,Word):StartsWith(Str,Word);
  }

  public static boolean StartsWithAny(boolean IgnoreCase, String Str, String... Strs)
  { if(Str==null)
      return false;
    for(int i=0;i<Strs.length;i++)
      if(StartsWith(Str,Strs[i],IgnoreCase))
        return true;
    return false;
  }

  public static boolean EndsWith(String Str,String Word)
  { return Str!=null&&Str.endsWith(Word);
  }

  public static boolean EndsWithIgnoreCase(String Str,String Word)
  { if(Str!=null&&Word!=null)
    { int s1len=Str.length();
      int s2len=Word.length();
      if(s1len<s2len)
        return false;
      // Turned into last indexes so the loop walks both strings from their ends; for "file.TXT"
      // and ".txt" it compares T/t, X/x, T/t and then the two dots.
      s1len--;
      s2len--;
      for(int i=0;i<=s2len;i++)
      { char ch1=Str.charAt(s1len-i);
        char ch2=Word.charAt(s2len-i);
        if(ch1!=ch2)
        { ch1|=0x20;
          ch2|=0x20;
          if(ch1!=ch2||ch1<'a'||ch1>'z')
            return false;
        }
      }
      return true;
    }
    return false;
  }

  public static boolean EndsWith(String Str, String Word, boolean IgnoreCase)
  { return IgnoreCase?EndsWithIgnoreCase(Str,Word):EndsWith(Str,Word);
  }

  public static boolean EndsWithAny(boolean IgnoreCase, String Str, String... Strs)
  { if(Str==null)
      return false;
    for(int i=0;i<Strs.length;i++)
      if(EndsWith(Str,Strs[i],IgnoreCase))
        return true;
    return false;
  }

  /**
   * Counts the byte-order mark U+FEFF as a space, along with blank, tab, CR and LF.
   */
  public static boolean IsSpace(char ch)
  { return ch=='\uFEFF'||ch==' '||ch=='\t'||ch=='\r'||ch=='\n';
  }

  /**
   * Any char above 128 counts as a letter, and so does '_'. The 0x20 fold maps 'A'-'Z' onto
   * 'a'-'z', so one range check covers both cases.
   */
  public static boolean IsAlpha(char ch)
  { if(ch>128)
      return true;
    if((ch|0x20)>='a'&&(ch|0x20)<='z')
      return true;
    if(ch=='_')
      return true;
    return false;
  }

  public static boolean IsNumber(char ch)
  { return ch>='0'&&ch<='9';
  }

  public static boolean IsAlNum(char ch)
  { if(ch>128)
      return true;
    if((ch|0x20)>='a'&&(ch|0x20)<='z')
      return true;
    if(ch>='0'&&ch<='9')
      return true;
    if(ch=='_')
      return true;
    return false;
  }

  /**
   * Scans forward from Pos inclusive; returns -1 if FindCh is absent or Pos is already at or past
   * the end.
   */
  public static int ForeIndexOfEx(CharSequence Text,int Pos,char FindCh)
  { int Len=Text.length();
    for(;Pos<Len;Pos++)
    { char ch=Text.charAt(Pos);
      if(ch==FindCh)
        return Pos;
    }
    return -1;
  }

  /**
   * Scans backward from Pos inclusive, so Pos must be below Text.length(); returns -1 when nothing
   * matches.
   */
  public static int BackIndexOfEx(CharSequence Text,int Pos,char FindCh)
  { for(;Pos>=0;Pos--)
    { char ch=Text.charAt(Pos);
      if(ch==FindCh)
        return Pos;
    }
    return -1;
  }

  /**
   * Returns the first non-blank position, or Text.length() when only blanks remain.
   * WithNewLineChars adds CR and LF to the skipped space and tab; unlike IsSpace, U+FEFF is never
   * skipped.
   */
  public static int ForeSkipSpacesEx(CharSequence Text,int Pos,boolean WithNewLineChars)
  { int Len=Text.length();
    if(WithNewLineChars)
    { for(;Pos<Len;Pos++)
      { char ch=Text.charAt(Pos);
        if(ch!=' '&&ch!='\t'&&ch!='\r'&&ch!='\n')
          break;
      }
    }
    else
    { for(;Pos<Len;Pos++)
      { char ch=Text.charAt(Pos);
        if(ch!=' '&&ch!='\t')
          break;
      }
    }
    return Pos;
  }

  /**
   * Mirrors ForeSkipSpacesEx but walks backward from Pos; returns -1 when everything from Pos down
   * to 0 is blank.
   */
  public static int BackSkipSpacesEx(CharSequence Text,int Pos,boolean WithNewLineChars)
  { if(WithNewLineChars)
    { for(;Pos>=0;Pos--)
      { char ch=Text.charAt(Pos);
        if(ch!=' '&&ch!='\t'&&ch!='\r'&&ch!='\n')
          break;
      }
    }
    else
    { for(;Pos>=0;Pos--)
      { char ch=Text.charAt(Pos);
        if(ch!=' '&&ch!='\t')
          break;
      }
    }
    return Pos;
  }
}
